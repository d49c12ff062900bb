// Stand-in for Minecraft 1.21.1's MutableText (class_5250): a literal or a translation key, with a style.
package net.minecraft;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.fabricmc.loader.api.FabricLoader;

public class class_5250 implements class_2561 {
    private static Map<String, String> language;
    private final String literal;
    private final String key;
    private class_2583 style = class_2583.EMPTY;

    class_5250(String literal, String key) {
        this.literal = literal;
        this.key = key;
    }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    public class_2583 style() { return style; }

    @Override
    public String getString() {
        // Keys resolve only from each mod's en_us.json, loaded once, whereas Minecraft looks them
        // up in the selected language.
        return literal != null ? literal : language().getOrDefault(key, key);
    }

    @Override
    public String toString() { return getString(); }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            for (var mod : FabricLoader.getInstance().getAllMods()) {
                var in = class_5250.class.getResourceAsStream("/assets/" + mod.getMetadata().getId() + "/lang/en_us.json");
                if (in == null) continue;
                try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                            .forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
                } catch (Exception e) {
                    throw new IllegalStateException("Bad language file of " + mod.getMetadata().getId(), e);
                }
            }
        }
        return language;
    }
}
