/*
 * Reads a bundled asset as one string by appending each line from a BufferedReader, so line
 * terminators are dropped and lines come back joined. Any exception is printed and turned into an
 * empty string.
 */
package app.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AssetUtils {
  public static String readAssetText(Context context, String name) {
    try {
      InputStreamReader is = new InputStreamReader(context.getResources().getAssets().open(name));
      Throwable primary = null;

      String textBuffer;
      try (BufferedReader buffer = new BufferedReader(is)) {
        StringBuffer textBuilder = new StringBuffer();

        String line;
        while ((line = buffer.readLine()) != null) {
          textBuilder.append(line);
        }

        textBuffer = textBuilder.toString();
      } catch (Throwable e) {
        primary = e;
        throw e;
      } finally {
        if (primary != null) {
          try {
            is.close();
          } catch (Throwable closeError) {
            primary.addSuppressed(closeError);
          }
        } else {
          is.close();
        }
      }
      return textBuffer;
    } catch (Exception e) {
      e.printStackTrace();
      // A missing asset and an empty asset both yield an empty string here.
      return "";
    }
  }
}
