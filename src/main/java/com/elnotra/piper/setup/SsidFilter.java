/*
 * Picks the Wi-Fi scan results whose SSIDs fit a setup network name, grouping matches by pattern
 * and ordering each group by signal strength.
 */
package com.elnotra.piper.setup;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.support.annotation.NonNull;

import com.evvovio.piper.R;
import com.evvovio.piper.util.WifiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class SsidFilter {

  /**
   * Regex texts tried in insertion order, which sets the order of the groups in the output.
   */
  private List<String> patterns = new ArrayList<>();

  public SsidFilter(Context ctx, @NonNull String ssidSuffix, int maxSSIDSuffix) {

    String classicPattern = "^" + ctx.getString(R.string.setup_essid_prefix) + "-" +
                            ssidSuffix + "$";
    patterns.add(classicPattern);

    // The suffix count only switches on the four-digit form; its size does not change the pattern.
    if (maxSSIDSuffix > 0) {
      patterns.add("^" + ctx.getString(R.string.setup_essid_prefix) + "-\\d{4,4}$");
    }

    patterns.add("^Piper$");
  }

  @NonNull
  public List<ScanResult> filterScanResults(@NonNull List<ScanResult> srList) {

    // Sorts the caller's list in place, strongest first. Example: levels -40 and -70 give -70 -
    // (-40) = -30, so -40 comes first. A result matching several patterns appears once for each
    // pattern.
    Collections.sort(srList, new SsidFilter.SignalStrengthComparator());
    List<ScanResult> filtered = new ArrayList<>();

    for (String pattern : patterns) {

      Pattern p = Pattern.compile(pattern);

      for (ScanResult sr : srList) {

        // SSIDs are matched after WifiHelper.stripQuotes removes surrounding quotes.
        if ((sr != null) && (sr.SSID != null)) {

          if (p.matcher(WifiHelper.stripQuotes(sr.SSID)).matches()) {

            filtered.add(sr);
          }
        }
      }
    }

    return filtered;
  }

  private static class SignalStrengthComparator implements Comparator<Object> {

    public int compare(Object o1, Object o2) {
      return this.compareLevels((ScanResult) o1, (ScanResult) o2);
    }

    public int compareLevels(ScanResult o1, ScanResult o2) {

      return o1 == null ? -1 :
          (o2 == null ? 1 : o2.level - o1.level);
    }
  }
}
