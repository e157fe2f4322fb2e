/*
 * Converts sticker drawables to and from JSON by tagging each one with a registered name under
 * "sticker_name". The static block fills two maps: name to class for reading, and fully qualified
 * class name to name for writing. parseDrawables looks up each entry's name and calls that class's
 * (Context, JSONObject) constructor by reflection. writeDrawables tags each drawable's toJson
 * output with its registered name. Unregistered names or classes are skipped silently, and
 * per-entry failures are printed and skipped, so one bad sticker does not lose the rest.
 */
package cn.galbelor.genpai.ui.videomaker.sticker;

import android.content.Context;

import cn.galbelor.genpai.ui.videomaker.sticker.drawable.TemplatedTextStickerDrawable;
import cn.galbelor.genpai.ui.videomaker.sticker.drawable.TextStickerDrawable;
import cn.galbelor.genpai.ui.videomaker.sticker.drawable.VectorStickerDrawable;
import cn.galbelor.genpai.ui.videomaker.sticker.drawable.BitmapStickerDrawable;
import cn.galbelor.genpai.ui.videomaker.sticker.drawable.GifStickerDrawable;
import cn.galbelor.genpai.ui.videomaker.sticker.drawable.WebPStickerDrawable;
import cn.galbelor.genpai.ui.videomaker.sticker.drawable.StickerDrawable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSerializer {

    private static final HashMap<String, Class> nameToClass = new HashMap<>();
    /**
     * Keyed by exact runtime class name, so a subclass of a registered type is not found and is
     * left out when writing.
     */
    private static final HashMap<String, String> classToName = new HashMap<>();

    static {
        register("TextStickerDrawable", TextStickerDrawable.class);
        register("TemplatedTextStickerDrawable", TemplatedTextStickerDrawable.class);
        register("VectorStickerDrawable", VectorStickerDrawable.class);
        register("BitmapStickerDrawable", BitmapStickerDrawable.class);
        register("GifStickerDrawable", GifStickerDrawable.class);
        register("WebPStickerDrawable", WebPStickerDrawable.class);
    }

    /**
     * Registering the same name or class twice overwrites the earlier mapping.
     */
    private static void register(String name, Class cls) {
        nameToClass.put(name, cls);
        classToName.put(cls.getName(), name);
    }

    public static ArrayList<StickerDrawable> parseDrawables(Context context, JSONObject obj) {
        ArrayList<StickerDrawable> result = new ArrayList<>();

        // optJSONArray yields null when the key is absent or not an array, giving an empty result
        // list.
        JSONArray array = obj.optJSONArray("sticker_drawables");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Catching Exception covers JSON errors, a class lacking the constructor, and
                // exceptions thrown inside it, which arrive wrapped by newInstance.
                try {
                    JSONObject drawable = array.getJSONObject(i);
                    String name = drawable.getString("sticker_name");

                    if (nameToClass.containsKey(name)) {
                        Class cls = nameToClass.get(name);
                        // Needs a constructor declared on that exact class with this signature;
                        // setAccessible lets non-public ones be used.
                        Constructor constructor = cls.getDeclaredConstructor(Context.class, JSONObject.class);
                        constructor.setAccessible(true);
                        StickerDrawable instance = (StickerDrawable) constructor.newInstance(context, drawable);
                        result.add(instance);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    // write StickerDrawables to json object
    public static void writeDrawables(ArrayList<StickerDrawable> drawables, JSONObject obj) {
        // The key is always written, as an empty array when nothing could be serialised.
        JSONArray array = new JSONArray();
        for (StickerDrawable drawable : drawables) {
            try {
                String className = drawable.getClass().getName();
                if (classToName.containsKey(className)) {
                    JSONObject json = drawable.toJson();
                    // Set after toJson, so it replaces any "sticker_name" the drawable wrote
                    // itself, keeping the round trip with parseDrawables intact.
                    json.put("sticker_name", classToName.get(className));
                    array.put(json);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            obj.put("sticker_drawables", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
