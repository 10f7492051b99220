/*
 * Copies a bundled Python runtime and script folder from the APK assets into the app's files
 * directory, then runs a Python interpreter shipped as a native library as a child process
 * executing the server script, and talks to that server over HTTP on the loopback port.
 * startServer drives the flow: ensureExtracted re-copies files when the stored version or APK
 * update time differs, and enrichEnv builds the environment from PythonEnv.txt plus defaults.
 * After launch, background threads drain the output and check for an early exit. All state is
 * static: the single serverProcess, guarded by the class lock in the synchronized start, stop,
 * switch and isRunning methods, and a bounded log buffer that every step writes and
 * getLastLogLines reads. The HTTP helpers run on their own threads and post results to the main
 * looper, so callbacks arrive on the UI thread.
 */
package com.welmerel.m3upip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * مدير بايثون المدمج مع خادم محلي.
 *
 * يستخرج ملفات بايثون من Assets إلى getFilesDir() ويُشغّل سكريبت الخادم
 * عبر libpython3exec.so من getApplicationInfo().nativeLibraryDir.
 */
public final class PythonEmbeddedManager {

    private static final String TAG = "PythonEmbedded";

    /** إصدار الملفات المستخرجة؛ يُعاد الاستخراج إن كان المحفوظ أقدم منه. */
    private static final int    RUNTIME_VERSION = 12;
    /**
     * Preferences file holding extracted_version and extracted_apk_time. Together with
     * RUNTIME_VERSION, these decide whether ensureExtracted copies the assets again.
     */
    private static final String PREF_NAME        = "python_embedded";
    private static final String PREF_EXTRACTED_VER = "extracted_version";

    /** أسماء المجلدات داخل assets وداخل filesDir. */
    private static final String ASSET_RUNTIME = "python-runtime";
    /**
     * Asset names and destination names are the same strings, so assets/python-runtime lands at
     * filesDir/python-runtime and assets/python at filesDir/python. The runtime folder is also the
     * default PYTHONHOME.
     */
    private static final String DIR_RUNTIME   = "python-runtime";
    private static final String ASSET_CODE    = "python";
    private static final String DIR_CODE      = "python";

    /**
     * The port here is written separately from SERVER_PORT. The script learns its port only
     * through YT_PROXY_PORT, so both values must stay equal for requests to reach it.
     */
    private static final String BASE_URL = "http://127.0.0.1:8080";
    /** منفذ الخادم المحلي. */
    public static final int      SERVER_PORT = 8080;

    /**
     * The only handle to the child process. Null means none was started, it was stopped, or
     * isRunning saw it exit.
     */
    private static Process serverProcess;

    // ── سجل داخلي يحفظ آخر أسطر خادم بايثون ورسائله ──
    private static final List<String> logBuffer = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Cap on stored lines. For example, with 300 lines stored, adding one more removes index 0, so
     * the oldest lines go first.
     */
    private static final int          LOG_MAX_LINES = 300;

    /**
     * Called from the background reader threads as well as from callers' threads. The explicit
     * lock on the list makes the add and the trim loop one atomic step, which the synchronized
     * wrapper alone does not guarantee for a compound action.
     */
    private static void logLine(String line) {
        Log.d(TAG, line);
        synchronized (logBuffer) {
            logBuffer.add(line);
            while (logBuffer.size() > LOG_MAX_LINES) logBuffer.remove(0);
        }
    }

    /** آخر N سطر من مخرجات عملية بايثون ورسائلها كنص موحّد قابل للعرض. */
    public static String getLastLogLines(int n) {
        synchronized (logBuffer) {
            int from = Math.max(0, logBuffer.size() - n);
            StringBuilder sb = new StringBuilder();
            for (int i = from; i < logBuffer.size(); i++) sb.append(logBuffer.get(i)).append('\n');
            if (sb.length() == 0) sb.append("(لا يوجد أي سطر بعد — العملية لم تبدأ أو لم تُنتج أي مخرجات)");
            return sb.toString();
        }
    }

    /**
     * Only static members exist, so no instance is ever created.
     */
    private PythonEmbeddedManager() {}

    // ══════════════ استخراج الملفات ══════════════

    /** ينسخ ملفات assets إلى getFilesDir() عند أول تشغيل أو بعد تحديث. */
    public static void ensureExtracted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The default 0 applies before any successful extraction, which is always below
        // RUNTIME_VERSION and forces a copy.
        int savedVer = prefs.getInt(PREF_EXTRACTED_VER, 0);

        File runtimeDir = new File(context.getFilesDir(), DIR_RUNTIME);
        File codeDir    = new File(context.getFilesDir(), DIR_CODE);
        // Either folder being absent counts as missing, for example after app data was cleared.
        boolean missing = !runtimeDir.exists() || !codeDir.exists();

        // تحديث تلقائي: أعد الاستخراج عندما يتغيّر إصدار الأصول أو يُحدَّث التطبيق
        // (lastUpdateTime يتغيّر عند كل APK جديد/تحديث).
        long currentApkTime = 0L;
        try {
            // If the lookup throws, currentApkTime stays 0 and is compared as is.
            currentApkTime = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception ignored) {}
        // -1 is returned when nothing was stored yet, so it differs from any real update time and
        // also from the 0 fallback.
        long savedApkTime = prefs.getLong("extracted_apk_time", -1L);
        boolean apkUpdated = currentApkTime != savedApkTime;

        // Extraction is skipped only when all three checks pass. For example, a saved version of
        // 12, both folders present and equal APK times make the method return.
        if (savedVer >= RUNTIME_VERSION && !missing && !apkUpdated) return;

        try {
            AssetManager am = context.getAssets();
            // حذف مجلدي python-stdlib/python-home إن وُجدا، ثم المجلدات الحالية.
            deleteRecursive(new File(context.getFilesDir(), "python-stdlib"));
            deleteRecursive(new File(context.getFilesDir(), "python-home"));
            deleteRecursive(runtimeDir);
            deleteRecursive(codeDir);
            extractAssetsDir(am, ASSET_RUNTIME, runtimeDir);
            extractAssetsDir(am, ASSET_CODE, codeDir);
            // Both keys are written only after both extractions return without an IOException.
            // After a failure neither key changes, so the next call tries again.
            prefs.edit().putInt(PREF_EXTRACTED_VER, RUNTIME_VERSION)
                 .putLong("extracted_apk_time", currentApkTime).apply();
            logLine("[*] استخراج ملفات بايثون تم بنجاح (نسخة=" + RUNTIME_VERSION + ")");
        } catch (IOException e) {
            // The failure is only logged, and the caller is not told. startServer goes on and
            // relies on its own existence checks.
            logLine("[خطأ] فشل استخراج assets: " + e);
        }
    }

    /**
     * Deletes depth-first, children before the parent, because File.delete does not remove a
     * non-empty directory. listFiles returns null for a plain file, so a file is simply deleted.
     * Delete results are not checked.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursive(c);
        f.delete();
    }

    /** يبدأ خادم YouTube المحلي إن لم يكن مشغّلاً. */
    public static synchronized boolean startServer(Context context) {
        // isRunning also clears the handle of a process that has exited, so a dead server lets a
        // new start go ahead.
        if (isRunning()) return true;

        ensureExtracted(context);

        String nativeDir = context.getApplicationInfo().nativeLibraryDir;
        // The interpreter is looked up under a lib*.so name in nativeLibraryDir and is executed
        // directly as a program.
        File pythonExec = new File(nativeDir, "libpython3exec.so");

        // تشخيص: هل يرى Java الملف؟ وما محتوى المجلد فعلياً؟
        String[] nativeFiles = new File(nativeDir).list();
        // Diagnostic only: logs how many entries Java sees, or "null" when the directory cannot be
        // listed.
        logLine("[تشخيص] nativeLibraryDir=" + nativeDir
                + " | عدد الملفات عبر Java File.list() = " + (nativeFiles == null ? "null" : nativeFiles.length));
        if (nativeFiles != null) logLine("[تشخيص] محتوى nativeLibraryDir عبر جافا: " + Arrays.toString(nativeFiles));

        if (!pythonExec.exists()) {
            logLine("[خطأ] libpython3exec.so غير موجود في nativeLibraryDir: " + nativeDir);
            return false;
        }
        // Missing execute permission only produces a warning. The launch is still attempted, and
        // any failure shows up as an exception from start or through the early-exit check.
        if (!pythonExec.canExecute()) {
            logLine("[تحذير] libpython3exec.so موجود لكن بدون صلاحية تنفيذ: " + pythonExec.getAbsolutePath());
        }

        File script = new File(new File(context.getFilesDir(), DIR_CODE), "yt_proxy.py");
        // The default script path is passed to ServerLibrary.resolveActiveScript, and the file it
        // returns is the one checked and run.
        script = ServerLibrary.resolveActiveScript(context, script);
        if (!script.exists()) {
            logLine("[خطأ] سكريبت الخادم غير موجود: " + script.getAbsolutePath());
            return false;
        }
        logLine(ServerLibrary.isDefaultActive(context)
                ? "[*] الخادم النشِط: الافتراضي (yt_proxy.py)"
                : "[*] الخادم النشِط: مخصّص — " + script.getName());

        try {
            // The command line is just the interpreter path followed by the script path, with no
            // further arguments.
            ProcessBuilder pb = new ProcessBuilder(
                    pythonExec.getAbsolutePath(), script.getAbsolutePath());
            // Merging stderr into stdout lets one drain thread capture everything, including
            // import errors. It also leaves no second pipe unread that could fill and block the
            // child.
            pb.redirectErrorStream(true);
            // نُهيّئ متغيرات بيئة بايثون يدوياً كي يجد المفسّر مكتبته المعيارية
            // (PYTHONHOME) ومجلد السكريبتات (PYTHONPATH).
            enrichEnv(context, pb.environment(), nativeDir);
            logLine("[*] تشغيل: " + pythonExec.getAbsolutePath() + " " + script.getAbsolutePath());
            // The handle is stored before the helper threads start, and both threads receive the
            // same Process. If start throws, serverProcess keeps its previous value.
            serverProcess = pb.start();
            drainOutputInBackground(serverProcess);
            watchEarlyExit(serverProcess);
            return true;
        } catch (Exception e) {
            logLine("[خطأ] فشل تشغيل yt_proxy.py: " + e);
            return false;
        }
    }

    /** يفحص العملية بعد 1.2 ثانية من البدء؛ إن خرجت فوراً يطبع رمز الخروج. */
    private static void watchEarlyExit(final Process proc) {
        // exitValue throws IllegalThreadStateException while the process is alive, which is how
        // the alive and exited cases are told apart. There is one check only; exits after 1.2 s
        // are not reported here.
        Thread w = new Thread(new Runnable() {
            @Override public void run() {
                // An interrupt is ignored, so the check simply runs at once.
                try { Thread.sleep(1200L); } catch (InterruptedException ignored) {}
                try {
                    int code = proc.exitValue();
                    logLine("[!] العملية توقفت فوراً برمز خروج=" + code
                            + " — راجع الأسطر أعلاه لمعرفة السبب (ImportError / cannot locate symbol / Permission denied...)");
                } catch (IllegalThreadStateException alive) {
                    logLine("[✓] العملية لا تزال تعمل بعد 1.2 ثانية");
                }
            }
        });
        // As a daemon, the thread does not keep the VM alive.
        w.setDaemon(true);
        w.start();
    }

    /** يوقف خادم اليوتيوب المحلي إذا كان يعمل. */
    public static synchronized void stopServer() {
        if (serverProcess != null) {
            logLine("[*] إيقاف الخادم");
            try {
                // destroy asks the process to end but does not wait for it. The handle is dropped
                // right away, so isRunning reports false even while the old process is still
                // shutting down.
                serverProcess.destroy();
            } catch (Exception ignored) {
            }
            serverProcess = null;
        }
    }

    /**
     * يُبدّل الخادم النشِط: يُحفظ معرّفه في الإعدادات، يُوقف الخادم القائم،
     * ويُشغّل من جديد عبر {@link #startServer}
     * (التي تقرأ المعرّف النشِط وتُحلّل السكريبت تلقائياً).
     *
     * @return true عند نجاح تشغيل الخادم الجديد
     */
    public static synchronized boolean switchActiveServer(Context context, String id) {
        // The id is saved first so that startServer's script resolution sees it. stopServer must
        // come before startServer, because startServer returns early while a process is alive. The
        // nested synchronized calls re-enter the same class lock.
        ServerLibrary.setActiveId(context, id);
        stopServer();
        return startServer(context);
    }

    public static synchronized boolean isRunning() {
        if (serverProcess == null) return false;
        try {
            // Returns only if the process has ended. In that case the handle is cleared so later
            // calls skip the check.
            serverProcess.exitValue();
            serverProcess = null;
            return false;
        } catch (IllegalThreadStateException running) {
            return true;
        }
    }

    // ══════════════ تهيئة البيئة لخادم بايثون ══════════════

    /**
     * تعويض رموز المسارات الشائعة (placeholders) التي قد تُكتب في
     * ملف PythonEnv.txt (مثل <filesDir>, <nativeLibraryDir>,
     * ${FILES_DIR}, {filesDir} ...) بقيمها الفعلية على الجهاز، لأن Java لا تعوّضها
     * تلقائياً مثل shell.
     */
    private static String substTokens(String value, File filesDir, String nativeDir) {
        String files = filesDir.getAbsolutePath();
        // These are plain literal, case-sensitive replacements, not patterns. For example, with
        // filesDir at F, "<filesDir>/lib" becomes "F/lib" and "$FILES_DIR/x" becomes "F/x".
        String[] fs = {"{filesDir}", "<filesDir>", "${FILES_DIR}", "$FILES_DIR",
                       "{files_dir}", "<files_dir>"};
        for (String t : fs) value = value.replace(t, files);
        String[] ns = {"{nativeLibraryDir}", "<nativeLibraryDir>", "${NATIVE_LIB_DIR}",
                       "$NATIVE_LIB_DIR", "{native_dir}", "<native_dir>", "{nativeDir}", "<nativeDir>"};
        for (String t : ns) value = value.replace(t, nativeDir);
        return value;
    }

    /**
     * تنظيف قيمة متغيّر بيئة: يستبدل النص الحرفي getApplicationInfo().nativeLibraryDir
     * بالمسار الفعلي، ويقطع أي ذيل يبدأ بمسافتين أو بـ " (" ثم يزيل المسافات الطرفية.
     */
    private static String cleanEnvValue(String raw, String nativeDir) {
        String v = raw;
        // The literal method-call text is replaced, so a value copied from Java source still
        // resolves to the real directory.
        v = v.replace("getApplicationInfo().nativeLibraryDir", nativeDir);
        // ألغِ أي ذيل تعليق ملتصق (مسافتان ثم نص).
        int dq = v.indexOf("  ");
        if (dq >= 0) v = v.substring(0, dq);
        int paren = v.indexOf(" (");
        if (paren >= 0) v = v.substring(0, paren);
        return v.trim();
    }

    /**
     * يعوّض الرموز ثم يعالج كل مقطع من مقاطع مسار مفصولة بـ ':': يُسقط المقاطع الفارغة،
     * يحذف البادئة assets/ ويحوّل المسارات النسبية إلى مسارات مطلقة تحت filesDir.
     */
    private static String resolvePathList(String raw, File filesDir, String nativeDir) {
        StringBuilder out = new StringBuilder();
        // Tokens are expanded before splitting, so substituted paths are split like any other
        // text. For example, with filesDir F, "assets/python-runtime:lib::" becomes
        // "F/python-runtime:F/lib", and the empty segments are dropped. A value made only of
        // separators yields "", which enrichEnv then treats as unset.
        String[] parts = substTokens(raw, filesDir, nativeDir).split(":");
        for (String p : parts) {
            String s = p.trim();
            if (s.length() == 0) continue;
            // حوّل مسار assets/... الخام إلى المجلد المُستخرَج المقابل تحت filesDir.
            if (s.startsWith("assets/")) {
                s = s.substring("assets/".length());
            }
            // Absolute segments are kept as written; every other segment is resolved against
            // filesDir.
            if (!s.startsWith("/")) s = new File(filesDir, s).getAbsolutePath();
            if (out.length() > 0) out.append(':');
            out.append(s);
        }
        return out.toString();
    }

    /**
     * يقرأ ملف PythonEnv.txt (أسطر KEY=VALUE) من مجلد python المُستخرَج،
     * ويُرجعه قاموساً مرتباً.
     */
    private static Map<String, String> readPythonEnvFile(Context context) {
        // A LinkedHashMap keeps the file's order. For a duplicate key, the later value wins but
        // keeps the first position.
        Map<String, String> entries = new LinkedHashMap<String, String>();
        // The file is read from the extracted code folder, so this depends on ensureExtracted
        // having run first, as startServer does.
        File envFile = new File(new File(context.getFilesDir(), DIR_CODE), "PythonEnv.txt");
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(envFile), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                String raw = line.trim();
                if (raw.length() == 0 || raw.startsWith("#")) continue;   // تخطَّ تعليقاً/سطراً فارغاً
                // The "export " prefix is removed so shell-style lines parse the same way. For
                // example, export PYTHONHOME="<filesDir>/r" gives the key PYTHONHOME and the value
                // <filesDir>/r.
                if (raw.startsWith("export ")) raw = raw.substring(7).trim();
                int eq = raw.indexOf('=');
                // A line with no '=' or starting with '=' has no usable key and is skipped.
                if (eq <= 0) continue;
                String key = raw.substring(0, eq).trim();
                String value = raw.substring(eq + 1).trim();
                // فكّ علامات اقتباس مزدوجة/مفردة خارجية إن وُجدت
                if (value.length() >= 2 && (
                        (value.startsWith("\"") && value.endsWith("\""))
                        || (value.startsWith("'") && value.endsWith("'")))) {
                    // Quotes are removed only when the same quote character appears at both ends
                    // and at least two characters are present, so a lone quote stays.
                    value = value.substring(1, value.length() - 1);
                }
                entries.put(key, value);
            }
            logLine("[*] قُرئ PythonEnv.txt: " + entries.keySet());
        } catch (Exception e) {
            // Any failure, including a missing file, keeps whatever entries were read so far
            // (possibly none), and the defaults below fill the gaps.
            logLine("[تحذير] تعذّرت قراءة " + envFile.getAbsolutePath() + " (" + e
                    + ") — سأستعمل القيم الافتراضية");
        } finally {
            if (br != null) try { br.close(); } catch (IOException ignored) {}
        }
        return entries;
    }

    /**
     * يضع في {@code env} متغيّرات بيئة لكي تجد libpython3exec.so مجلد مكتبته
     * المعيارية (PYTHONHOME) ومجلد ملفات بايثون (PYTHONPATH).
     *
     * يأخذ القيم من ملف PythonEnv.txt المُستخرَج (إن وُجد) — وإلا يعود للقيم
     * الافتراضية. يمر كل مسار عبر تعويض الرموز (substTokens).
     */
    private static void enrichEnv(Context context, Map<String, String> env, String nativeDir) {
        File filesDir = context.getFilesDir();
        File stdlibDir = new File(filesDir, DIR_RUNTIME);
        File codeDir   = new File(filesDir, DIR_CODE);

        // كل مفاتيح الملف تُنظَّف ثم تُضاف للبيئة؛ مفاتيح المسارات تُحوَّل لقائمة مسارات مطلقة،
        // وباقي المفاتيح يكفيها تعويض الرموز.
        for (Map.Entry<String, String> e : readPythonEnvFile(context).entrySet()) {
            String key = e.getKey();
            // Every file value is cleaned before use. Only the four path-like keys are split and
            // made absolute; all others just get token substitution.
            String value = cleanEnvValue(e.getValue(), nativeDir);
            boolean deep = key.equals("PYTHONHOME") || key.equals("PYTHONPATH")
                    || key.equals("LD_LIBRARY_PATH") || key.equals("SPARK_NATIVE_LIB_DIR");
            env.put(key, deep ? resolvePathList(value, filesDir, nativeDir)
                              : substTokens(value, filesDir, nativeDir));
        }

        // Defaults apply only when a key is absent or empty, so non-empty values from
        // PythonEnv.txt take priority.
        if (!env.containsKey("PYTHONHOME") || env.get("PYTHONHOME").length() == 0) {
            env.put("PYTHONHOME", stdlibDir.getAbsolutePath());
        }

        if (!env.containsKey("PYTHONPATH") || env.get("PYTHONPATH").length() == 0) {
            // The default search path is the code folder followed by its site-packages subfolder.
            env.put("PYTHONPATH", codeDir.getAbsolutePath() + ":"
                    + new File(codeDir, "site-packages").getAbsolutePath());
        }

        if (!env.containsKey("SPARK_NATIVE_LIB_DIR") || env.get("SPARK_NATIVE_LIB_DIR").length() == 0) {
            env.put("SPARK_NATIVE_LIB_DIR", nativeDir);
        }

        // ضمان وجود مجلدينا داخل LD_LIBRARY_PATH دون حذف ما فيه أصلاً.
        String existingLd = env.get("LD_LIBRARY_PATH");
        // The value may come from the file or from the inherited environment. The runtime's lib
        // folder and nativeDir are appended only if not already present. indexOf is a substring
        // test, so a path contained inside a longer entry also counts as present. For example,
        // from empty the result is "F/python-runtime/lib:N".
        StringBuilder ld = new StringBuilder(existingLd == null ? "" : existingLd);
        String[] addPaths = { new File(stdlibDir, "lib").getAbsolutePath(), nativeDir };
        for (String p : addPaths) {
            if (ld.indexOf(p) < 0) {
                if (ld.length() > 0) ld.append(':');
                ld.append(p);
            }
        }
        env.put("LD_LIBRARY_PATH", ld.toString());

        logLine("[*] PYTHONHOME=" + env.get("PYTHONHOME"));
        logLine("[*] PYTHONPATH=" + env.get("PYTHONPATH"));
        logLine("[*] LD_LIBRARY_PATH=" + env.get("LD_LIBRARY_PATH"));

        // These fixed values are set after the file entries, so they override the same keys from
        // PythonEnv.txt. Unbuffered output lets the drain thread log lines as they are printed.
        env.put("PYTHONDONTWRITEBYTECODE", "1"); // لا نكتب pyc
        env.put("PYTHONUNBUFFERED", "1");
        env.put("PYTHONNOUSERSITE", "1");        // لا نستعمل site-packages الخاص بالمستخدم
        env.put("HOME", filesDir.getAbsolutePath());
        // The script receives its listening port here.
        env.put("YT_PROXY_PORT", String.valueOf(SERVER_PORT));
        // مجلدات الإخراج داخل مجلد الملفات الخارجي للتطبيق.
        File extRoot = context.getExternalFilesDir(null);
        // If getExternalFilesDir returns null, new File(null, name) yields just the bare relative
        // name.
        env.put("YT_PROXY_TARGET_DIR", new File(extRoot, "youtube2m3u").getAbsolutePath());
        env.put("YT_PROXY_AUDIO_DIR", new File(extRoot, "audio_tmp").getAbsolutePath());
    }

    private static void drainOutputInBackground(final Process proc) {
        // Reads until end of stream, which arrives when the child closes its output. Any exception
        // ends the loop silently. Reading continuously keeps the merged output pipe from filling.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(proc.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        logLine("[yt_proxy] " + line);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ══════════════ طلبات HTTP بسيطة ══════════════

    /** استعلام صحة الخادم بشكل متزامن (للاستخدام من خلفية). */
    public static boolean healthSync() {
        // This call blocks for up to about 1.5 s to connect plus 1.5 s to read. It returns true
        // only for HTTP 200; a refused connection or a timeout returns false. Android forbids
        // network calls on the main thread, so callers need a background thread.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(BASE_URL + "/health");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(1500);
            int code = conn.getResponseCode();
            return code == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public interface HealthCallback {
        void onResult(boolean ok);
    }

    /** استعلام صحة الخادم دون حظر UI — النداء يستجيب في main thread. */
    public static void checkHealth(final HealthCallback callback) {
        // The Handler is bound to the main looper rather than to the caller's thread, so this
        // method may be called from any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                boolean ok = false;
                try {
                    URL url = new URL(BASE_URL + "/health");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(1500);
                    conn.setReadTimeout(1500);
                    // Same check and timeouts as healthSync. The result is posted to the main
                    // thread whether or not the request succeeded.
                    ok = conn.getResponseCode() == 200;
                } catch (Exception ignored) {
                    ok = false;
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final boolean finalOk = ok;
                main.post(new Runnable() {
                    @Override public void run() { callback.onResult(finalOk); }
                });
            }
        });
        t.start();
    }

    public interface GenerateCallback {
        void onResult(boolean ok, String message);
    }

    /** يطلب من الخادم المحلي توليد قائمة تشغيل لـ target وحفظها باسم filename بالنمط mode. */
    public static void generatePlaylist(
            final String target,
            final String filename,
            final String mode,
            final GenerateCallback callback) {
        // Passes an empty group, which the full overload leaves out of the query.
        generatePlaylist(target, filename, mode, "", callback);
    }

    /**
     * كالسابقة، مع فئة (group) — إن كانت غير فارغة تُمرَّر للخادم كمعامل group.
     */
    public static void generatePlaylist(
            final String target,
            final String filename,
            final String mode,
            final String group,
            final GenerateCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                String msg = "";
                HttpURLConnection conn = null;
                try {
                    // target and filename are URL-encoded in UTF-8 so that spaces and '&' do not
                    // split the query.
                    String full = BASE_URL + "/generate?target=" + URLEncoder.encode(target, "UTF-8")
                            + "&filename=" + URLEncoder.encode(filename, "UTF-8")
                            + "&mode=" + mode;
                    if (group != null && group.length() > 0) {
                        full += "&group=" + URLEncoder.encode(group, "UTF-8");
                    }
                    URL url = new URL(full);
                    conn = (HttpURLConnection) url.openConnection();
                    // A connect timeout of 4 s, while a read timeout of 0 makes the wait for the
                    // response unbounded.
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(0); // بلا مهلة قراءة للعمليات الطويلة
                    int code = conn.getResponseCode();
                    // For non-200 codes the body comes from the error stream. That stream can be
                    // null, in which case readAll returns an empty message.
                    InputStream in = (code == 200)
                            ? conn.getInputStream() : conn.getErrorStream();
                    msg = readAll(in);
                    // A non-200 reply gives false, with the server's body as the message.
                    ok = (code == 200);
                } catch (Exception e) {
                    // Connection errors, timeouts and encoding errors all end up here as a failure
                    // with the exception text.
                    msg = "تعذّر الاتصال بالسيرفر المحلي: " + e.getMessage();
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final boolean finalOk = ok;
                final String finalMsg = msg;
                main.post(new Runnable() {
                    @Override public void run() {
                        callback.onResult(finalOk, finalMsg);
                    }
                });
            }
        });
        t.start();
    }

    public interface DownloadCallback {
        /** ok=هل نجح — outPath=المسار الفعلي للملف الناتج. */
        void onResult(boolean ok, String outPath, String message);
    }

    /**
     * يستدعي endpoint /download_audio على السيرفر المحلي لتنزيل صوت الرابط.
     * يُنفَّذ على خيط خلفية وتصل النتيجة على الخيط الرئيسي.
     *
     * @param youtubeUrl  الرابط المطلوب
     * @param filename    اسم الملف النهائي
     */
    public static void downloadAudio(
            final String youtubeUrl,
            final String filename,
            final DownloadCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                String outPath = null;
                String msg = "";
                HttpURLConnection conn = null;
                try {
                    String encodedUrl = URLEncoder.encode(youtubeUrl, "UTF-8");

                    // Same URL-building pattern as generatePlaylist, with a 5 s connect timeout
                    // and no read timeout.
                    String full = BASE_URL + "/download_audio?url=" + encodedUrl
                            + "&filename=" + URLEncoder.encode(filename, "UTF-8");
                    URL url = new URL(full);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(0); // بلا مهلة قراءة للتنزيلات الطويلة
                    int code = conn.getResponseCode();
                    InputStream in = (code == 200) ? conn.getInputStream() : conn.getErrorStream();
                    msg = readAll(in);
                    ok = (code == 200);
                    if (ok) {
                        // A 200 reply must be a JSON object with "path". A body that fails to
                        // parse throws into the catch block and is reported with the
                        // connection-error text.
                        JSONObject jo = new JSONObject(msg);
                        outPath = jo.optString("path", null);
                        msg = jo.optString("message", "تم التنزيل");
                        // With no path key, the call is turned into a failure even though the HTTP
                        // code was 200.
                        if (outPath == null) {
                            ok = false;
                            msg = "لم يصل مسار الملف الناتج";
                        }
                    }
                } catch (Exception e) {
                    ok = false;
                    msg = "تعذّر الاتصال بالسيرفر المحلي: " + e.getMessage();
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final boolean finalOk = ok;
                final String finalPath = outPath;
                final String finalMsg = msg;
                main.post(new Runnable() {
                    @Override public void run() {
                        callback.onResult(finalOk, finalPath, finalMsg);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Lines are joined without separators, so a multi-line body becomes one line. That is enough
     * for the JSON and text replies read here. A null stream gives "".
     */
    static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    // ══════════════ استخراج assets → filesDir ══════════════

    private static void extractAssetsDir(AssetManager am, String assetPath, File destDir)
            throws IOException {
        // am.list returns entry names under the path. Here an empty array is treated as a file,
        // and null ends the method without copying.
        String[] children = am.list(assetPath);
        if (children == null) {
            return;
        }
        // For a top-level path with no children, the directory created here is an empty folder at
        // the target location. copyAsset then deletes it and writes the file in its place.
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // مسار بلا عناصر يُعامَل كملف وينسخ مباشرة.
        if (children.length == 0) {
            copyAsset(am, assetPath, destDir);
            return;
        }
        for (String child : children) {
            String childAsset = assetPath + "/" + child;
            File childDest = new File(destDir, child);
            // Each child with its own entries is treated as a folder and handled recursively; any
            // other child is copied as a file.
            String[] grandChildren = am.list(childAsset);
            if (grandChildren != null && grandChildren.length > 0) {
                extractAssetsDir(am, childAsset, childDest);
            } else {
                copyAsset(am, childAsset, childDest);
            }
        }
    }

    private static void copyAsset(AssetManager am, String assetPath, File destFile)
            throws IOException {
        // An existing target is removed first so the copy replaces it completely.
        if (destFile.exists()) {
            destFile.delete();
        }
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = am.open(assetPath);
            out = new FileOutputStream(destFile);
            // The copy uses 64 KiB chunks. Read and write errors go up to ensureExtracted, while
            // errors on close are ignored after the copy.
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            if (out != null) try { out.close(); } catch (IOException ignored) {}
        }
    }
}
