/*
 * Maps a network-type string to one of three Wi-Fi security kinds.
 */
package com.talnora.android.followme.qrcode;

enum NetworkType {
  WEP,
  WPA,
  NO_PASSWORD;

  /**
   * Matching is exact and case-sensitive. Null and "nopass" both mean no password, and any other
   * unmatched string throws IllegalArgumentException carrying that string.
   */
  static NetworkType forIntentValue(String networkTypeString) {
    NetworkType networkType;
    if (networkTypeString == null) {
      networkType = NetworkType.NO_PASSWORD;
    } else if ("WPA".equals(networkTypeString)) {
      networkType = NetworkType.WPA;
    } else if ("WEP".equals(networkTypeString)) {
      networkType = NetworkType.WEP;
    } else if ("nopass".equals(networkTypeString)) {
      networkType = NetworkType.NO_PASSWORD;
    } else {
      throw new IllegalArgumentException(networkTypeString);
    }
    return networkType;
  }

}
