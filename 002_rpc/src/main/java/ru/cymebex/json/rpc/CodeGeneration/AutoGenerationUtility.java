/*
 * Command-line entry point that writes the JS client API for compiled classes. It scans
 * base/target/classes for .class files, loads each top-level class by name, passes them to
 * JSCodeGenerator and writes the result to a file. The base directory comes from a "--b=" argument
 * and defaults to ".". The output file is the last argument and defaults to
 * target/generated-sources/rpc-api.js under the base.
 */
package ru.cymebex.json.rpc.CodeGeneration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AutoGenerationUtility
{
    public static void main(String[] args) throws IOException
    {
        String rootPath = getArg("--b=", args);

        var root = new File(rootPath == null ? "." : rootPath);
        var classesRoot = new File(root,"target/classes");

        // The last argument is the output path, unless it is the "--b=" flag.
        var output = args.length == 0 || args[args.length - 1].startsWith("--b=") ? new File(root, "target/generated-sources/rpc-api.js") : new File(args[args.length - 1]);
        ArrayList<Class<?>> classes = new ArrayList<>();
        // Names containing '$' (nested, inner and anonymous classes) are skipped. A class that
        // fails to load is reported and left out, so the scanned classes must be loadable by this
        // program's class loader.
        findClassesRecursively(classesRoot, classesRoot).forEach(cname ->
        {
            if(cname.contains("$"))
                return;
            try
            {
                classes.add(Class.forName(cname));
            }
            catch (Exception e)
            {
                System.err.println("Unable to load class " + cname);
            }
        });

        // No file is written, not even an empty one, when no class could be loaded.
        if(!classes.isEmpty())
        {
            JSCodeGenerator generator = new JSCodeGenerator(classes);
            try (FileWriter writer = new FileWriter(output))
            {
                writer.write(generator.toString());
            }
        }
    }

    private static String getArg(String startsWith, String[] args)
    {
        for(String arg : args)
            if(arg.startsWith(startsWith))
                return arg.substring(startsWith.length());
        return null;
    }

    /**
     * Turns each file path under root into a dotted class name. For example, root/com/x/Foo.class
     * gives prefix ".com.x" and then "com.x.Foo", while a file directly in root gives ".Foo",
     * whose leading dot is cut.
     */
    private static List<String> findClassesRecursively(File dir, File root)
    {
        var list = new ArrayList<String>();
        var prefix = dir.getAbsolutePath().replace(root.getAbsolutePath(), "").
                replaceAll(Pattern.quote("\\"), ".").
                replaceAll(Pattern.quote("/"), ".");
        var files = dir.listFiles();
        if (files != null)
        {
            for(var file : files)
            {
                if (file.isDirectory())
                {
                    list.addAll(findClassesRecursively(file, root));
                    continue;
                }
                if(file.getName().toLowerCase().endsWith(".class"))
                {
                    var name = prefix + "." + file.getName().replace(".class", "");
                    if(name.startsWith("."))
                        name = name.substring(1);
                    list.add(name);
                }
            }
        }
        return list;
    }
}
