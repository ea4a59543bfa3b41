// Stand-in for the host's Mixin loading (FML's part), as a java agent: before the game starts it
// boots Mixin and MixinExtras, adds each mod's mixin config (the [[mixins]] entries of
// META-INF/neoforge.mods.toml), and then transforms each game class (net/minecraft/, dev/protomanly/)
// as it loads, and the classes of the mods' mixin packages (Mixin makes their synthetic inner
// classes public). The agent argument is the side: "client" applies client mixins too.
package net.neoforged.fml.loading.mixin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.List;

public class MixinAgent implements ClassFileTransformer {
    public static void premain(String side, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(
            "client".equals(side) ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try (InputStream in = tomls.nextElement().openStream()) {
                Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                List<Config> mixins = toml.getOrElse("mixins", List.of());
                for (Config m : mixins) {
                    Mixins.addConfiguration(m.get("config"));
                    System.out.println("[MixinAgent] Applying mixin config " + m.get("config") + " (" + side + " side)");
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        inst.addTransformer(new MixinAgent());
    }

    /** A mixin that can't be applied stops the program with Mixin's own error. */
    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || !(name.startsWith("net/minecraft/") || name.startsWith("dev/protomanly/")
                || name.contains("/mixin/"))) return null;
        try {
            String dotted = name.replace('/', '.');
            return MixinHostService.transformer.transformClassBytes(dotted, dotted, bytes);
        } catch (Throwable t) {
            t.printStackTrace();
            Runtime.getRuntime().halt(1);
            return null;
        }
    }
}
