/*
 * Parses one redirect rule, "domain,pattern,...!editKey!flags", and writes it back in the same
 * form with toString. Each constructed entry adds itself to the shared allEntries list, which
 * callers clear before reloading.
 */
package com.cyvifen.android.tcp_direct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import policy.PolicyState;

class RedirectionEntry {

	static ArrayList allEntries = new ArrayList();

	String domain;
	List patterns;
	String editKey;
	int flags;

	public RedirectionEntry(String line) throws Exception {

		// With limit 3, "a.com,x!k!1" gives ["a.com,x","k","1"]. With a single "!" there are only
		// two sections, so the key and flags are dropped.
		String[] sections = line.split("!", 3);
		// The large limit keeps trailing empty fields, so "a.com,x," yields patterns ["x",""].
		String[] fields = sections[0].split(",", 10000);

		if (fields.length < 2) {

			throw new Exception("RedirectionEntry - invalid data (" + line + ")");

		}

		domain = fields[0];
		patterns = new ArrayList(Arrays.asList(fields).subList(1, fields.length));
		editKey = null;
		flags = 0;

		if (sections.length >= 3) {

			editKey = sections[1];
			// A non-numeric flag throws here, before the entry is added to allEntries.
			flags = Integer.parseInt(sections[2]);

		}

		allEntries.add(this);
	}

	public boolean isEnabled() {

		if (flags == 0) {

			return true;

		} else {

			// Disabled only when bit 0 is set and the policy is restricted. For example, flags 3
			// while restricted is disabled, and flags 2 is enabled.
			return ((flags & 1) != 1 || !PolicyState.isRestricted());
		}
	}

	@Override
	public String toString() {

		StringBuilder stringBuilder = new StringBuilder(domain);

		for (String pattern : (List<String>) patterns) {

			stringBuilder.append(",");
			stringBuilder.append(pattern);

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
