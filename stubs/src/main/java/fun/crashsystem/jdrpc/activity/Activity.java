// Stand-in for the jdrpc Discord IPC client's rich presence activity (no registry serves it); written from this mod's callers.
package fun.crashsystem.jdrpc.activity;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** What the profile shows: type, details and state lines, a large image and link buttons. */
public final class Activity {
    private final JsonObject json;

    private Activity(JsonObject json) {
        this.json = json;
    }

    /** The activity as the IPC command's JSON argument. */
    public JsonObject toJson() {
        return json.deepCopy();
    }

    public static final class Builder {
        private ActivityType type = ActivityType.PLAYING;
        private String details;
        private String state;
        private String largeImage;
        private String largeText;
        private final List<String[]> buttons = new ArrayList<>();

        public Builder setType(ActivityType type) {
            this.type = type;
            return this;
        }

        public Builder setDetails(String details) {
            this.details = details;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setLargeImage(String key, String text) {
            this.largeImage = key;
            this.largeText = text;
            return this;
        }

        public Builder addButton(String label, String url) {
            buttons.add(new String[] {label, url});
            return this;
        }

        public Activity build() {
            JsonObject json = new JsonObject();
            json.addProperty("type", type.id());
            if (details != null) {
                json.addProperty("details", details);
            }
            if (state != null) {
                json.addProperty("state", state);
            }
            if (largeImage != null) {
                JsonObject assets = new JsonObject();
                assets.addProperty("large_image", largeImage);
                if (largeText != null) {
                    assets.addProperty("large_text", largeText);
                }
                json.add("assets", assets);
            }
            if (!buttons.isEmpty()) {
                JsonArray array = new JsonArray();
                for (String[] button : buttons) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("label", button[0]);
                    entry.addProperty("url", button[1]);
                    array.add(entry);
                }
                json.add("buttons", array);
            }
            return new Activity(json);
        }
    }
}
