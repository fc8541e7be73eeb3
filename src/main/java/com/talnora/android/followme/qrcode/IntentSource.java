package com.talnora.android.followme.qrcode;

/** What kind of source the ZXing Intent came from. */

enum IntentSource {
  NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
