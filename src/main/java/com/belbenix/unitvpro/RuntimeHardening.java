/*
 * Decides whether the process runs in a hostile environment by chaining several checks: a guard
 * flag, an attached debugger or tracer, the debuggable manifest flag, known files, loaded-library
 * markers and open loopback ports. enforce reacts on a visible screen by showing a notice and
 * closing the activity's task, while enforceSilent ends the whole process without any message.
 * hasRootSignals stands apart and is not part of the threat decision.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public final class RuntimeHardening {

    /**
     * Substrings matched against each line of /proc/self/maps after that line is lowercased, so
     * they must stay lowercase to match.
     */
    private static final String[] MAPS_MARKERS = {
            "frida", "gum-js-loop", "linjector", "libgadget",
            "re.frida", "frida-agent", "hluda", "frida-gadget"
    };

    /**
     * Paths are kept as SecureStrings.enc byte arrays and decoded by SecureStrings.decode just
     * before each existence check; any one present path counts as a threat.
     */
    private static final byte[][] FRIDA_FILES = {
            SecureStrings.enc("/data/local/tmp/frida-server"),
            SecureStrings.enc("/data/local/tmp/re.frida.server"),
            SecureStrings.enc("/data/local/tmp/frida-gadget.so"),
            SecureStrings.enc("/data/local/tmp/libfrida-gadget.so"),
            SecureStrings.enc("/system/bin/frida-server"),
            SecureStrings.enc("/system/xbin/frida-server"),
            SecureStrings.enc("/system/lib/libfrida-gadget.so"),
            SecureStrings.enc("/system/lib64/libfrida-gadget.so")
    };

    /**
     * Loopback ports probed by hasFridaPorts; a successful connect to any one of them counts as a
     * threat.
     */
    private static final int[] FRIDA_PORTS = { 27042, 27043, 27049 };

    private RuntimeHardening() {}

    public static boolean isEnvironmentHostile(Context context) {
        return isActiveThreat(context);
    }

    /**
     * Returns at the first check that fires, so the in-process checks run before the file, maps
     * and socket probes; a null context skips only the debuggable-flag check, and each closed port
     * can cost up to the 120 ms connect timeout.
     */
    public static boolean isActiveThreat(Context context) {
        if (UnitvGuard.isHostile()) return true;
        if (hasDebugger()) return true;
        if (hasTracerPid()) return true;
        if (context != null && isDebuggable(context)) return true;
        if (hasFridaFiles()) return true;
        if (hasMapsArtifacts()) return true;
        if (hasFridaPorts()) return true;
        return false;
    }

    /**
     * Returns true only when the activity is non-null, AppSignatureGuard.enforce returns true and
     * no threat is found; a false from the signature guard returns without calling block here.
     */
    public static boolean enforce(Activity activity) {
        if (activity == null) return false;
        if (!AppSignatureGuard.enforce(activity)) return false;
        if (isEnvironmentHostile(activity)) {
            block(activity);
            return false;
        }
        return true;
    }

    /**
     * Gives the user no message; System.exit runs after killProcess as a second way of ending the
     * process.
     */
    public static void enforceSilent(Context context) {
        if (context == null) return;
        if (isActiveThreat(context)) {
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    /**
     * finishAffinity closes this activity and the ones below it in the task that share its
     * affinity, and finish is called as well.
     */
    private static void block(Activity activity) {
        Toast.makeText(activity, "Ambiente nao suportado.", Toast.LENGTH_LONG).show();
        activity.finishAffinity();
        activity.finish();
    }

    /**
     * An exception while checking, such as a SecurityException, is treated as the file being
     * absent.
     */
    private static boolean fileExists(String path) {
        try { return new File(path).exists(); } catch (Exception e) { return false; }
    }

    private static boolean hasDebugger() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    /**
     * A non-zero TracerPid means another process is tracing this one; for example
     * "TracerPid:\t1234" trims to "1234" and returns true, while "TracerPid:\t0" returns false,
     * and an unreadable file or a missing line also gives false.
     */
    private static boolean hasTracerPid() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    return !"0".equals(line.substring("TracerPid:".length()).trim());
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) { try { reader.close(); } catch (Exception ignored) {} }
        }
        return false;
    }

    /**
     * FLAG_DEBUGGABLE is set when the app is built as debuggable; a failure to read the flags
     * counts as not debuggable.
     */
    private static boolean isDebuggable(Context context) {
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) { return false; }
    }

    private static boolean hasFridaFiles() {
        for (byte[] e : FRIDA_FILES) {
            if (fileExists(SecureStrings.decode(e))) return true;
        }
        return false;
    }

    /**
     * The first mapped region line containing any marker returns true; for example a path ending
     * in "LibGadget.so" lowercases to contain "libgadget". An unreadable file gives false.
     */
    private static boolean hasMapsArtifacts() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            while ((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.US);
                for (String marker : MAPS_MARKERS) {
                    if (lower.contains(marker)) return true;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) { try { reader.close(); } catch (Exception ignored) {} }
        }
        return false;
    }

    private static boolean hasFridaPorts() {
        for (int port : FRIDA_PORTS) if (isLocalPortOpen(port)) return true;
        return false;
    }

    /**
     * A refused or timed-out connect returns false; the socket is closed in finally whichever way
     * the method exits.
     */
    private static boolean isLocalPortOpen(int port) {
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress("127.0.0.1", port), 120);
            return true;
        } catch (Exception e) { return false; }
        finally { if (socket != null) { try { socket.close(); } catch (Exception ignored) {} } }
    }

    /**
     * Counts up to three signals: a test-keys build tag, any su binary path and any path from the
     * mk list, with break making each list add at most one. At least two are needed, so a
     * test-keys build with neither path present gives false.
     */
    public static boolean hasRootSignals() {
        int signals = 0;
        if (android.os.Build.TAGS != null && android.os.Build.TAGS.contains("test-keys")) signals++;
        byte[][] su = {
                SecureStrings.enc("/system/xbin/su"),
                SecureStrings.enc("/system/bin/su"),
                SecureStrings.enc("/sbin/su"),
                SecureStrings.enc("/su/bin/su")
        };
        for (byte[] e : su) {
            if (fileExists(SecureStrings.decode(e))) { signals++; break; }
        }
        byte[][] mk = {
                SecureStrings.enc("/sbin/.magisk"),
                SecureStrings.enc("/init.magisk.rc"),
                SecureStrings.enc("/data/adb/magisk")
        };
        for (byte[] e : mk) {
            if (fileExists(SecureStrings.decode(e))) { signals++; break; }
        }
        return signals >= 2;
    }
}
