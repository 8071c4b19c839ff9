package com.cyvifen.android.installation_flow;

import com.cyvifen.android.netsvpn.Prefs;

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
    sku = Prefs.getString("Sku", sku);
    purchaseId = Prefs.getString("PurchaseId", purchaseId);
    token = Prefs.getString("Token", token);
    walletOrderId = Prefs.getString("WalletOrderId", walletOrderId);
    time = Prefs.getLong("Time", time);
    isMine = Prefs.getBoolean("IsMine", isMine);
    reported = Prefs.getBoolean("Reported", reported);
    updateTime = Prefs.getLong("UpdateTime", updateTime);
    // Fresh within 24 h (86,400,000 ms) of updateTime. An updateTime of 0 is never fresh.
    isFresh = updateTime + 24*3600000 > System.currentTimeMillis();
  }

  /**
   * Writes the same keys that load reads.
   */
  void save() {
    Prefs.edit().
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
