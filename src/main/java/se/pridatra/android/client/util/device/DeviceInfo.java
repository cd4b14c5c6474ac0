/*
 * Exposes SDK-level flags computed once at class load, and a text dump of the CPU ABI followed by
 * /proc/cpuinfo.
 */
package se.pridatra.android.client.util.device;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DeviceInfo {

    /**
     * Each flag compares Build.VERSION.SDK_INT once at class initialization; on SDK 10,
     * sdkAtLeast9 and sdkAtMost10 are true and sdkAtLeast11 is false.
     */
    public static final boolean sdkAtLeast9 = Build.VERSION.SDK_INT >= 9;
    public static final boolean sdkAtLeast11 = Build.VERSION.SDK_INT >= 11;
    public static final boolean sdkAtLeast14 = Build.VERSION.SDK_INT >= 14;
    public static final boolean sdkAtLeast17 = Build.VERSION.SDK_INT >= 17;

    public static final boolean sdkAtMost10 = Build.VERSION.SDK_INT <= 10;
    public static final boolean sdkAtMost13 = Build.VERSION.SDK_INT <= 13;

    public static String getCpuInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("abi: ").append(Build.CPU_ABI).append("\n");
        // Where /proc/cpuinfo is absent or unreadable, the result holds only the abi line, plus
        // any lines read before an IOException.
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(
                        new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
