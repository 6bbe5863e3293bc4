/*
 * Runs AutoGenerationUtility.main on a throwaway project that holds only the compiled
 * ExampleService class under target/classes, then checks the generated JavaScript client. The
 * client must contain a JSONRPC object, one async function per RPC method with its declared
 * argument names, and a TYPES entry for the Shape enum. A second run without an output path must
 * produce the same text under target/generated-sources/rpc-api.js.
 */
package ru.cymebex.json.rpc.CodeGeneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cymebex.json.rpc.example.ExampleService;

class AutoGenerationUtilityTest
{
    @Test
    void writesClientForCompiledClasses(@TempDir Path project) throws Exception
    {
        var name = ExampleService.class.getName().replace('.', '/') + ".class";
        // Locates the compiled class through the code source of the loaded class, so the copy
        // works wherever the build writes its classes.
        var compiled = Path.of(ExampleService.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve(name);
        var copy = project.resolve("target/classes").resolve(name);
        Files.createDirectories(copy.getParent());
        Files.copy(compiled, copy);
        var output = project.resolve("api.js");

        AutoGenerationUtility.main(new String[]{"--b=" + project, output.toString()});

        var js = Files.readString(output);
        assertTrue(js.contains("var JSONRPC"));
        assertTrue(js.contains("JSONRPC.ExampleService.sum=async function(values){"));
        assertTrue(js.contains("TYPES.Shape="));

        // Without an output path, the client goes to the project's generated sources.
        Files.createDirectories(project.resolve("target/generated-sources"));
        AutoGenerationUtility.main(new String[]{"--b=" + project});
        assertEquals(js, Files.readString(project.resolve("target/generated-sources/rpc-api.js")));
    }
}
