/*
 * Supplies the device-admin activation request and handles the system's device-admin callbacks.
 * getAdminIntent and getAdminComponent build their values lazily into static fields, and the
 * intent carries that component. The nested receiver reacts to enable, disable-request, disable
 * and provisioning events. It updates the admin flag in AdminActivity.AdminPolicy, interrupts
 * NsVpnCenter, and applies manufacturer and device-owner settings. Most callbacks act only while
 * CyviFenApplication.appRunning is true and catch every Throwable, so a failure does not reach the
 * system.
 */
package com.cyvifen.android.netsvpn;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cyvifen.android.custom_rom.activate_owner.DeviceOwnerManager;
import com.cyvifen.android.utils.Utils;

import foreground.ForegroundState;

import logging.Log2;

import manufacturer.features.ManufacturerFeaturesManager;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

public abstract class SetAdmin {
	/**
	 * Cached activation intent; it stays null if building it threw, so the next call tries again.
	 */
	private static Intent adminIntent = null;
	private static ComponentName adminComponent = null;
	static{
		Log2.debug("SetAdmin", "static initializer A");
	}
	public static Intent getAdminIntent()
	{
		// Built only on the first successful call; later calls return the same instance, so the
		// explanation text is fixed at that moment.
		if (adminIntent == null){
			try
			{
				adminIntent = new Intent(
						DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).putExtra(
						DevicePolicyManager.EXTRA_DEVICE_ADMIN,
						getAdminComponent()).putExtra(
						DevicePolicyManager.EXTRA_ADD_EXPLANATION,
						Utils.formatString(R.string.admin_explain, CyviFenApplication.AppBranding.getAppName()));
			} catch (Exception e)
			{ 
				
			}
		}
		// Returns null when building the intent threw.
		return adminIntent;
	}
	
	/**
	 * Cached for the life of the process; CyviFenApplication.instance must be set before the
	 * first call.
	 */
	public static ComponentName getAdminComponent()
	{
		if (adminComponent == null)
		{
			adminComponent = new ComponentName(
					CyviFenApplication.instance, MyAdmin.class);
		}

		return adminComponent;
	}
	
	public static int getAlreadyAdminMessageId()
	{
		return R.string.admin_already;
	}
	
	/**
	 * Receiver for the component returned by getAdminComponent; the system calls it when the admin
	 * state changes.
	 */
	public static class MyAdmin extends DeviceAdminReceiver {
		@Override
		public CharSequence onDisableRequested(Context context, Intent intent) {
			String output = "";
			try{
				Log2.info("MyAdmin", "pass: admin disable requested");
				// Only while the app is running and the manufacturer manager is not active;
				// otherwise the empty string is returned.
				if (CyviFenApplication.appRunning && !ManufacturerFeaturesManager.getInstance().isManagerActive()){
					// When eligible, the permanent block is applied and the cancel message is
					// returned; otherwise only the processes message is returned and nothing is
					// blocked.
					if (AdminActivity.PermanentBlock.isBlockEligible()){
						AdminActivity.PermanentBlock.applyPermanentBlock(true, true, false, true, false, null);
						
						// show user a message
						return CyviFenApplication.instance.getResources().getString(R.string.cancel_admin_request);
					}
					else{
						output = CyviFenApplication.instance.getResources().getString(R.string.cancel_admin_disable_processes);
					}
				}
			}
			catch(Throwable t){
				
			}
			return output;
		}
		
		@Override
		public void onDisabled(Context context, Intent intent) {
			try{
				Log2.info("MyAdmin", "got admin disabled callback");
				// While the app is not running, no state is changed.
				if (!CyviFenApplication.appRunning) return;
				
				AdminActivity.AdminPolicy.setAdminEnabled(false);

				NsVpnCenter.interruptCenter();
				// Sets the last admin notice time 100 seconds in the past of the
				// elapsed-since-boot clock, so any comparison in NsVpnCenter treats it as that
				// much older.
				NsVpnCenter.lastAdminNotify = SystemClock.elapsedRealtime() - 100000;
				
				CyviFenApplication.ProtectionState.onKeyguardUnlocked();
	
			}
			catch (Throwable t) {
				Log2.error("MyAdmin", "pass: admin disabled by user", t, 0);
			}
		}

		@Override
		public void onEnabled(Context context, final Intent intent) {
			try
			{
				Log2.info("MyAdmin", "got admin enabled callback "+intent);
				if (!CyviFenApplication.appRunning) return;
				
				AdminActivity.AdminPolicy.setAdminEnabled(true);

				// The admin screen is closed only when the admin is installed, protection is
				// active and the CLOSE_ADMIN_SCREEN setting is on. Any exception in this block
				// skips all the steps below it.
				if (CyviFenApplication.InstallationState.adminInstalled()){
					if (CyviFenApplication.ProtectionState.isProtectionActive() && SettingsUpdater.isSettingEnabled(ConfigKeys.CLOSE_ADMIN_SCREEN)){
						ForegroundState.setState(3);				
						AdminActivity.getCurrentActivity().finish();
					}
				}
					
				
				CyviFenApplication.ProtectionState.onKeyguardUnlocked();
				
				ManufacturerFeaturesManager.getInstance().applyAllFeatures();
				
				// The device-owner check runs 2 s later on its own thread, so the callback does
				// not block; failures there are only logged.
				new Thread() {
					@Override
					public void run() {
						try{
							SystemClock.sleep(2000);
							if (DeviceOwnerManager.isDeviceOwner())
								DeviceOwnerManager.applyDeviceOwnerSettings();
						}catch(Throwable t){
							Log2.info("MyAdmin", "appling new  device owner settings if needed"+t);
						}
					}
				}.start();
			
			} catch (Throwable t)
			{
				Log2.error("MyAdmin", "pass: admin enabled by user", t, 0);
			}		
		}

		@Override
		public void onProfileProvisioningComplete(Context context, Intent intent) {
			// Applies device-owner settings at once on the callback's thread, with no appRunning
			// check and no catch.
			DeviceOwnerManager.applyDeviceOwnerSettings();
		}
	}
}
