package com.talnora.android.followme.qrcode;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/**
 * Factory class used to create result handler objects.
 */
public final class ResultHandlerFactory {

  private ResultHandlerFactory() {
  }

  /**
   * Unpacks the raw result into a rich result object, and then builds and returns the appropriate
   * {@link ResultHandler} to use with it.
   *
   * @param activity current {@code Activity} context
   * @param rawResult incoming scan data
   * @return a {@link ResultHandler} to display the result data
   */
  public static ResultHandler makeResultHandler(CaptureActivity activity, Result rawResult) {
    ParsedResult result = parseResult(rawResult);
    ResultHandler resultHandler;
    // Each parsed type gets its own handler. Product, ISBN and text handlers also receive the raw
    // result, and any type not listed falls back to plain text.
    switch (result.getType()) {
      case ADDRESSBOOK:
        resultHandler = new AddressBookResultHandler(activity, result);
        break;
      case EMAIL_ADDRESS:
        resultHandler = new EmailAddressResultHandler(activity, result);
        break;
      case PRODUCT:
        resultHandler = new ProductResultHandler(activity, result, rawResult);
        break;
      case URI:
        resultHandler = new URIResultHandler(activity, result);
        break;
      case WIFI:
        resultHandler = new WifiResultHandler(activity, result);
        break;
      case GEO:
        resultHandler = new GeoResultHandler(activity, result);
        break;
      case TEL:
        resultHandler = new TelResultHandler(activity, result);
        break;
      case SMS:
        resultHandler = new SMSResultHandler(activity, result);
        break;
      case CALENDAR:
        resultHandler = new CalendarResultHandler(activity, result);
        break;
      case ISBN:
        resultHandler = new ISBNResultHandler(activity, result, rawResult);
        break;
      default:
        resultHandler = new TextResultHandler(activity, result, rawResult);
    }
    return resultHandler;
  }

  private static ParsedResult parseResult(Result rawResult) {
    return ResultParser.parseResult(rawResult);
  }
}
