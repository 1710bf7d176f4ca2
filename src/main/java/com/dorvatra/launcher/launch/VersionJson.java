/*
 * Maps a game version JSON, as Gson reads it, into public fields and nested classes. mergeChain
 * folds an inherited parent version into its child: missing scalars come from the parent, parent
 * arguments come before the child's, and the parent's libraries are appended. flattenArgs and
 * Library.allowedOn apply the rule lists in order, and the last matching rule decides.
 * requiredJavaFeature chooses the Java major version from javaVersion, or from the game version in
 * the id when that is missing. ArgValue has its own deserializer because an argument entry can be
 * a bare string or a rule object.
 */
package com.dorvatra.launcher.launch;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mojang / Fabric 版本 JSON 的最小子集映射。
 */
public class VersionJson {

    /**
     * Read by editionFor and requiredJavaFeature, and used as the client jar name when jar is
     * absent.
     */
    public String id;
    /** 被继承的版本 id，如 1.8.9 */
    public String inheritsFrom;
    /** 客户端 jar 所属的版本 id，可能缺失 */
    public String jar;
    public String type;

    public String mainClass;
    /** 旧版游戏参数：单行字符串 */
    public String minecraftArguments;
    public Arguments arguments;
    public AssetIndexInfo assetIndex;
    /**
     * The initializer keeps this list empty rather than null when the JSON has no libraries key.
     * mergeChain and the launch loops rely on that.
     */
    public List<Library> libraries = new ArrayList<>();
    /** 要求的 Java 大版本 */
    public JavaVersionInfo javaVersion;

    public static class JavaVersionInfo { public int majorVersion; }

    /** 该实例所需 Java 大版本号 */
    public int requiredJavaFeature() {
        // An explicit positive majorVersion always wins over the guess below.
        if (javaVersion != null && javaVersion.majorVersion > 0) return javaVersion.majorVersion;
        // 回退按 MC 版本号推断：id 里第一个 1.<次版本>[.<修订>]（1.17 ~ 1.20.4 → 17，更早 → 8）
        Matcher m = Pattern.compile("(?<![\\d.])1\\.(\\d+)(?:\\.(\\d+))?").matcher(this.id == null ? "" : this.id);
        if (m.find()) {
            int minor = Integer.parseInt(m.group(1)), patch = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            // "1.8.9" and "1.16.5" give 8. "1.18.2" and "1.20.4" give 17. "1.20.5" and "1.21.11"
            // fall through to 21.
            if (minor < 17) return 8;
            if (minor < 20 || (minor == 20 && patch < 5)) return 17;
        }
        // An id that holds no such version also gets 21.
        return 21;
    }

    public static class Arguments {
        /**
         * These lists stay empty, not null, when their key is absent, which the isEmpty check in
         * launch relies on.
         */
        public List<ArgValue> game = new ArrayList<>();
        public List<ArgValue> jvm = new ArrayList<>();
    }

    /** arguments.* 里的每一项既可能是裸字符串，也可能是 {rules, value}；value 为字符串或字符串数组（读入 values） */
    @JsonAdapter(ArgValue.Reader.class)
    public static class ArgValue {
        public String value;
        public List<String> values;
        public List<Rule> rules;
        public String asString() {
            // An array value is joined into one string with spaces.
            // ["--width","${resolution_width}"] becomes the single argument "--width
            // ${resolution_width}".
            if (value != null) return value;
            if (values != null && !values.isEmpty()) return String.join(" ", values);
            return null;
        }

        static class Reader implements JsonDeserializer<ArgValue> {
            @Override
            public ArgValue deserialize(JsonElement el, Type t, JsonDeserializationContext ctx) {
                ArgValue a = new ArgValue();
                // A bare string entry gets no rules, so flattenArgs always keeps it.
                if (el.isJsonPrimitive()) {
                    a.value = el.getAsString();
                    return a;
                }
                JsonObject o = el.getAsJsonObject();
                JsonElement v = o.get("value");
                // An array value fills values, and a non-null scalar fills value. A null or
                // missing value leaves both null, and flattenArgs then drops the entry.
                if (v != null && v.isJsonArray()) a.values = ctx.deserialize(v, new TypeToken<List<String>>() {}.getType());
                else if (v != null && !v.isJsonNull()) a.value = v.getAsString();
                // When the object has no rules key, Gson returns null here, and the entry counts
                // as unconditional.
                a.rules = ctx.deserialize(o.get("rules"), new TypeToken<List<Rule>>() {}.getType());
                return a;
            }
        }
    }

    public static class Rule {
        /**
         * Keeps "allow" when the JSON omits action, so a bare {os: ...} rule allows.
         */
        public String action = "allow";
        public Os os;
        public Map<String, Boolean> features;
        public static class Os { public String name; public String arch; }
    }

    public static class AssetIndexInfo {
        public String id;
        public String url;
        public long totalSize;
    }

    public static class Library {
        public String name;
        public Downloads downloads;
        public Map<String, String> natives;
        public List<Rule> rules;
        /** 仓库根路径，可拼 name 看 maven 路径 */
        public String url;
        public String path;

        public static class Downloads {
            public ChecksummedFile artifact;
            public Map<String, ChecksummedFile> classifiers;
        }

        public static class ChecksummedFile {
            public String path;
            public String url;
            public String sha1;
            public long size;
        }

        /**
         * When there are rules, the starting answer is "not allowed". Each rule that matches, in
         * order, overwrites it. [allow, disallow os=osx] gives false on osx and true elsewhere.
         * Feature conditions are not checked here.
         */
        public boolean allowedOn(String osName, String osArch) {
            if (rules == null || rules.isEmpty()) return true;
            boolean allowed = false;
            for (Rule r : rules) {
                if (r.os == null) {
                    allowed = "allow".equals(r.action);
                } else {
                    boolean match = (r.os.name == null || r.os.name.equalsIgnoreCase(osName))
                            && (r.os.arch == null || r.os.arch.equalsIgnoreCase(osArch));
                    if (match) allowed = "allow".equals(r.action);
                }
            }
            return allowed;
        }
    }

    /**
     * 把被继承版本（原版）缺失的字段、参数与库清单合并进继承它的版本。
     */
    public static VersionJson mergeChain(VersionJson child, VersionJson parent) {
        // Child values take precedence. Only fields the child left null are taken from the parent.
        // The child object is changed in place and returned.
        if (child.mainClass == null) child.mainClass = parent.mainClass;
        if (child.minecraftArguments == null) child.minecraftArguments = parent.minecraftArguments;
        if (child.assetIndex == null) child.assetIndex = parent.assetIndex;
        if (child.jar == null) child.jar = parent.jar;
        if (child.javaVersion == null) child.javaVersion = parent.javaVersion;

        // arguments: 把 loader 的追加在原版之后
        if (child.arguments != null && parent.arguments != null) {
            // The parent's entries come first and the child's are appended, so the loader's extra
            // arguments follow the vanilla ones.
            child.arguments.jvm = mergeArgLists(parent.arguments.jvm, child.arguments.jvm);
            child.arguments.game = mergeArgLists(parent.arguments.game, child.arguments.game);
        } else if (child.arguments == null && parent.arguments != null) {
            child.arguments = parent.arguments;
        }
        // The parent's libraries go after the child's, so the child's copy of a shared path keeps
        // the earlier classpath position.
        child.libraries.addAll(parent.libraries);
        return child;
    }

    private static List<ArgValue> mergeArgLists(List<ArgValue> first, List<ArgValue> second) {
        // A new list is built, so the parent's lists are not altered.
        List<ArgValue> r = new ArrayList<>(first);
        r.addAll(second);
        return r;
    }

    /** 把 ArgValue 列表拉平成 `List<String>`，按 os/arch 与 features 规则过滤。 */
    public static List<String> flattenArgs(List<ArgValue> vals, String osName, String osArch) {
        List<String> out = new ArrayList<>();
        if (vals == null) return out;
        for (ArgValue v : vals) {
            // Entries whose rules reject this OS and arch, or that name a feature, are dropped
            // before their text is read.
            if (!allowed(v.rules, osName, osArch)) continue;
            String s = v.asString();
            if (s != null) out.add(s);
        }
        return out;
    }

    private static boolean allowed(List<Rule> rules, String osName, String osArch) {
        if (rules == null || rules.isEmpty()) return true;
        boolean a = false;
        for (Rule r : rules) {
            // 启动器不开启任何 feature（无演示账户、无自定义分辨率）：点名 feature 的规则不匹配
            if (r.features != null && !r.features.isEmpty()) continue;
            // A rule without an os part always applies. [{allow, features:{is_demo_user:true}}]
            // alone leaves a false, so that argument is removed.
            if (r.os == null) { a = "allow".equals(r.action); continue; }
            boolean match = (r.os.name == null || r.os.name.equalsIgnoreCase(osName))
                    && (r.os.arch == null || r.os.arch.equalsIgnoreCase(osArch));
            if (match) a = "allow".equals(r.action);
        }
        return a;
    }
}
