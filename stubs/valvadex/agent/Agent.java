package valvadex.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;

// Agent stand-in: weaves the @Weaving classes of its jar into the classes of the same name and watches the settings.
public class Agent {

    public static void premain(String args, Instrumentation inst) throws Exception {
        // The bytes come from this jar itself: the class loader would hand back log4j's copy.
        final Map<String, byte[]> weaves = new HashMap<String, byte[]>();
        JarFile jar = new JarFile(new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        for(JarEntry entry : Collections.list(jar.entries())) {
            if(entry.getName().endsWith(".class") == false) continue;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = jar.getInputStream(entry);
            for(int b; (b = in.read()) >= 0; )
                bytes.write(b);
            String name = Weaver.weaveName(bytes.toByteArray());
            if(name != null) weaves.put(name, bytes.toByteArray());
        }
        jar.close();
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                byte[] weave = weaves.get(name);
                if(weave == null) return null;
                try {
                    return Weaver.weave(bytes, weave);
                } catch (Throwable t) {
                    Logger.println("weaving " + name, t);
                    return null;
                }
            }
        });
        Thread watch = new Thread("valvadex-conf") {
            public void run() {
                while(true) {
                    try {
                        Thread.sleep(1000);
                        // The sink's settings are fresh before the plug-in's observers run.
                        if(Configure.getInstance().reload()) {
                            ConfLogSink.apply();
                            ConfObserver.run();
                        }
                    } catch (Throwable t) {
                        Logger.println("conf", t);
                    }
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
    }
}
