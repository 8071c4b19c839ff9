package com.cyvifen.android.tcp_direct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import policy.PolicyState;

/**
 * One redirect rule: a target domain, the patterns mapped to it, and optionally an edit key with
 * flags.
 */
class RedirectionEntry {

	static ArrayList allEntries = new ArrayList();

	String domain;
	List patterns;
	String editKey;
	int flags;

	/**
	 * The line format is "domain,pattern[,pattern...][!editKey!flags]", with at least one pattern
	 * required. A non-numeric flags field throws. Every accepted entry is appended to allEntries.
	 */
	public RedirectionEntry(String line) throws Exception {

		String[] applicationData = line.split("!", 3);
		String[] list = applicationData[0].split(",", 10000);

		if (list.length < 2) {

			throw new Exception("RedirectionEntry - invalid data (" + line + ")");

		}

		domain = list[0];
		patterns = new ArrayList(Arrays.asList(list).subList(1, list.length));
		editKey = null;
		flags = 0;

		// The edit key and flags are read only when both are present.
		if (applicationData.length >= 3) {

			editKey = applicationData[1];
			flags = Integer.parseInt(applicationData[2]);

		}

		allEntries.add(this);
	}

	/**
	 * Flags 0 means always enabled. When bit 0 is set, the rule is off while the policy is
	 * restricted, e.g. flags 3 under restriction gives false.
	 */
	public boolean isEnabled() {

		if (flags == 0) {

			return true;

		} else {

			return ((flags & 1) != 1 || !PolicyState.isRestricted());
		}
	}

	@Override
	public String toString() {

		StringBuilder stringBuilder = new StringBuilder(domain);

		for (String temp : (List<String>) patterns) {

			stringBuilder.append(",");
			stringBuilder.append(temp);

		}

		if (editKey != null) {

			stringBuilder.append("!");
			stringBuilder.append(editKey);
			stringBuilder.append("!");
			stringBuilder.append(flags);

		}

		return stringBuilder.toString();
	}
}
