/*
 * Converts panorama manifests between bytes and records. decode rejects input over the manifest
 * limit before strict JSON parsing, and maps the result into PanoramaManifest, whose constructor
 * enforces the contract. encode writes the fields in a fixed order with a trailing newline, which
 * gives the canonical bytes that the validator compares a stored manifest against.
 */
package net.dornerex.veiled.hosting.catalogue.panorama;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;

public final class PanoramaManifestCodec{
    private PanoramaManifestCodec(){}
    public static PanoramaManifest decode(byte[] bytes) throws IOException{
        if(bytes.length > PanoramaLimits.MAX_MANIFEST_BYTES) throw new IOException("Panorama manifest byte limit");
        return StrictJson.decode(StrictJson.parse(bytes), PanoramaManifest.class);
    }
    public static byte[] encode(PanoramaManifest manifest){
        JsonObject json = new JsonObject();
        json.addProperty("format", manifest.format()); json.addProperty("encoding", manifest.encoding());
        json.addProperty("convention", manifest.convention()); json.addProperty("edge", manifest.edge());
        JsonArray faces = new JsonArray(); for(PanoramaFace face : manifest.faces()){
            JsonObject item = new JsonObject(); item.addProperty("id", face.id()); item.addProperty("path", face.path());
            item.addProperty("bytes", face.bytes()); item.addProperty("sha256", face.sha256()); faces.add(item);
        }
        // The trailing newline is part of the canonical form, so a stored manifest without exactly
        // this ending fails the validator's byte comparison.
        json.add("faces", faces); return (StrictJson.GSON.toJson(json) + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
