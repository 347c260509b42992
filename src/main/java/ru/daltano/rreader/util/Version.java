/*
 * Tracks the app's version across launches. The constructor reads the version name and code saved
 * last time in prev.dat under the data directory and the installed ones from PackageManager, and
 * records the SDK level and whether the device has a hardware menu key. isNewVersion compares the
 * two codes. write stores the current pair so the next construction reads it back as the previous
 * one.
 */
package ru.daltano.rreader.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewConfiguration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;

public class Version {
	/**
	 * These defaults stay in place when prev.dat is missing or unreadable. On a first install,
	 * previousNumber is therefore 1 and isNewVersion is true unless the package versionCode is
	 * also 1.
	 */
	private String previous = "1.0";
	private String current = "1.0";
    private int previousNumber = 1;
    private int currentNumber = 1;
    private boolean hardMenu = true;

    private int androidVersion;

	private String versionFileName;

    /**
     * The values equal the platform's SDK levels, so they can be compared with getAndroidVersion.
     */
    public static class ANDROID_VERSION {
        public static final int HONEYCOMB = 11;

        public static final int JELLY_BEAN_MR2 = 18;
        public static final int KITKAT = 19;
    }

    public static final int VERSION_152FIX3 = 15203;
    public static final int VERSION_153 = 15300;
    public static final int VERSION_154_beta = 15324;

	@SuppressWarnings("resource")
	public Version(String dataDir, PackageManager packageManager, String packageName, Context context) {
		versionFileName = dataDir + "/prev.dat";
		File flChanges = new File(versionFileName);
		if (flChanges.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(flChanges));
				// prev.dat holds two lines, the version name and then the version code as decimal
				// text, in the order write produces them.
				String line = br.readLine();
				if (line != null)
					previous = line.trim();
                line = br.readLine();
                if (line != null) {
                    try {
                        // A non-numeric second line leaves previousNumber at 1.
                        previousNumber = Integer.parseInt(line.trim());
                    } catch (Exception e) {
                        // ignore
                    }
                }
				br.close();
				// Nulling the reader after a normal close keeps the finally block from closing it
				// a second time.
				br = null;
			} catch (IOException e) {
				// ignore, defaults are kept
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}

        PackageInfo pi = null;
        try {
            pi = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        if (pi != null) {
            current = pi.versionName;
            currentNumber = pi.versionCode;
        }

        // Any exception while reading the file is swallowed, so this point is always reached.
        androidVersion = android.os.Build.VERSION.SDK_INT;

        // The lookup runs only from ICE_CREAM_SANDWICH on. Any failure leaves hardMenu true.
        if (androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
            try {
                Method m = ViewConfiguration.class.getDeclaredMethod("hasPermanentMenuKey");
                if (m != null) {
                    // invoke returns a boxed Boolean; toString plus parseBoolean turns it into a
                    // primitive.
                    hardMenu = Boolean.parseBoolean(m.invoke(viewConfiguration).toString());
                    // OnePlus E1 models are treated as having no hard menu key
                    if (Build.MANUFACTURER.toLowerCase().contains("oneplus") && Build.MODEL.toLowerCase().contains("e1")) {
                        hardMenu = false;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
	}

	public String getPrevious() {
		return previous;
	}

	public String getCurrent() {
		return current;
	}

    public int getPreviousNumber() {
        return previousNumber;
    }

    public int getCurrentNumber() {
        return currentNumber;
    }

    public boolean isNewVersion() {
        return currentNumber != previousNumber;
    }

    /**
     * FileWriter truncates the file on open, and an IOException is only logged, so a failed write
     * can leave prev.dat empty or partial. The next constructor then keeps its defaults for the
     * missing lines.
     */
    public void write() {
		File flChanges = new File(versionFileName);
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(flChanges));
			bw.write(current);
			bw.newLine();
			bw.write("" + currentNumber);
			bw.flush();
		} catch (IOException e) {
			Log.e("RusReader", e);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

    public int getAndroidVersion() {
        return androidVersion;
    }

    public boolean isHardMenu() {
        return hardMenu;
    }
}
