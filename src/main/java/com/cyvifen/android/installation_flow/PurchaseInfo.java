package com.cyvifen.android.installation_flow;

import com.cyvifen.android.netsvpn.SharedPreferencesManager;

public class PurchaseInfo {
  public String sku = "";
  public String purchaseId = "";
  public String token = "";
  public String walletOrderId = "";
  public long time = 0;
  boolean isMine = false;
  boolean reported = false;
  long updateTime = 0;
  boolean isFresh = false;

  /**
   * Missing keys keep the field's current value.
   */
  void load() {
    sku = SharedPreferencesManager.getString("Sku", sku);
    purchaseId = SharedPreferencesManager.getString("PurchaseId", purchaseId);
    token = SharedPreferencesManager.getString("Token", token);
    walletOrderId = SharedPreferencesManager.getString("WalletOrderId", walletOrderId);
    time = SharedPreferencesManager.getLong("Time", time);
    isMine = SharedPreferencesManager.getBoolean("IsMine", isMine);
    reported = SharedPreferencesManager.getBoolean("Reported", reported);
    updateTime = SharedPreferencesManager.getLong("UpdateTime", updateTime);
    // Fresh within 24 h (86,400,000 ms) of updateTime. An updateTime of 0 is never fresh.
    isFresh = updateTime + 24*3600000 > System.currentTimeMillis();
  }

  /**
   * Writes the same keys that load reads.
   */
  void save() {
    SharedPreferencesManager.getInstance().
        putString("Sku", sku).
        putString("PurchaseId", purchaseId).
        putString("Token", token).
        putString("WalletOrderId", walletOrderId).
        putLong("Time", time).
        putBoolean("IsMine", isMine).
        putBoolean("Reported", reported).
        putLong("UpdateTime", updateTime);
  }
}
