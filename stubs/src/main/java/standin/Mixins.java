// Stand-in for what Mixin does to the host's classes: applies the mixins named in the mixin configs of the
// fabric.mod.json files on the class path (common and client). Only what Zyntra uses: a static
// @ModifyVariable(argsOnly = true, ordinal = N) on a constructor, which replaces the N-th argument of its type.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

public final class Mixins {
    private static List<Class<?>> mixins;

    private Mixins() {}

    /** The constructor arguments of the target as its mixins leave them; types[i] is the declared type of args[i]. */
    public static Object[] modifyArgs(Class<?> target, Object[] args, Class<?>... types) {
        for (Class<?> mixin : mixins()) {
            if (!targets(mixin).contains(target.getName())) continue;
            for (Method method : mixin.getDeclaredMethods()) {
                ModifyVariable modify = method.getAnnotation(ModifyVariable.class);
                if (modify == null || !modify.argsOnly() || !Arrays.asList(modify.method()).contains("<init>")) continue;
                for (int i = 0, seen = 0; i < args.length; i++) {
                    if (types[i] == method.getParameterTypes()[0] && seen++ == modify.ordinal()) {
                        try {
                            method.setAccessible(true);
                            args[i] = method.invoke(null, args[i]);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException("Mixin " + mixin.getName() + " failed", e);
                        }
                    }
                }
            }
        }
        return args;
    }

    /** The classes named by the mixin's @Mixin, which is kept in its class file only (Mixin reads it there too). */
    private static List<String> targets(Class<?> mixin) {
        List<String> targets = new ArrayList<>();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            for (AnnotationNode a : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
                for (int i = 0; a.desc.equals(Type.getDescriptor(Mixin.class)) && i < a.values.size(); i += 2) {
                    if (a.values.get(i).equals("value")) for (Object t : (List<?>) a.values.get(i + 1)) targets.add(((Type) t).getClassName());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return targets;
    }

    private static synchronized List<Class<?>> mixins() {
        if (mixins != null) return mixins;
        mixins = new ArrayList<>();
        for (JsonObject mod : FabricLoader.getInstance().modJsons()) {
            if (!mod.has("mixins")) continue;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
                var in = Mixins.class.getClassLoader().getResourceAsStream(name);
                if (in == null) throw new IllegalStateException("Mixin config " + name + " not found");
                try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
                    for (String list : new String[] {"mixins", "client"}) {
                        if (!config.has(list)) continue;
                        for (JsonElement mixin : config.getAsJsonArray(list)) {
                            mixins.add(Class.forName(config.get("package").getAsString() + "." + mixin.getAsString()));
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Bad mixin config " + name, e);
                }
            }
        }
        return mixins;
    }
}
