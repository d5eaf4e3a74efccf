package com.fenletor.usher.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The bundled schemas accept the server stand-in's full files and reject one without a required field. */
@RunWith(RobolectricTestRunner.class)
public class ConfigSchemaTest {

    private static boolean valid(String schemaAsset, String json) throws Exception {
        ConfigHelper.Validator validator = new ConfigHelper.Validator(
                ConfigHelper.getSchema(RuntimeEnvironment.getApplication().getAssets().open(schemaAsset)), json);
        validator.validate();
        return validator.success();
    }

    private static void check(String schemaAsset, String file, String requiredKey) throws Exception {
        // The path is relative to the working directory, so the test has to run from the project
        // root.
        JSONObject full = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server", file)), StandardCharsets.UTF_8));
        assertTrue(valid(schemaAsset, full.toString()));
        // Only the top-level key is removed; the rest of the file stays valid.
        full.remove(requiredKey);
        assertFalse(valid(schemaAsset, full.toString()));
    }

    @Test
    public void configSchema() throws Exception {
        check("schema_config.json", "goqueue.json", "shopcode");
    }

    @Test
    public void customizationSchema() throws Exception {
        check("schema_customization.json", "goqueue_customization.json", "ticket");
    }
}
