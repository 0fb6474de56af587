/*
 * Builds a voice snapshot of who can hear whom. For each profile, every eligible located speaker
 * that has a cached field is paired with located listeners of the matching role. A pair is kept
 * when both share a medium, pass the night room check where required, and the listener's cell
 * costs at most the profile's limit. Speakers whose field is missing are reported as pending
 * instead.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticFieldKey;
import net.dornerex.veiled.infrastructure.acoustic.search.IndexedAcousticDistanceField;

final class AcousticPairPublisher {
    private AcousticPairPublisher() {}

    static AcousticVoiceSnapshot build(Set<UUID> participants,Set<UUID> observers,Set<UUID> admins,
                                       Map<AcousticListeningProfile,Map<UUID,AcousticLocation>> locations,
                                       Map<AcousticFieldKey,IndexedAcousticDistanceField> fields,
                                       BiFunction<AcousticLocation,AcousticListeningProfile,AcousticFieldKey> fieldKey,
                                       AcousticMode mode,AcousticTopology topology) {
        Map<UUID,Set<UUID>> audible=new HashMap<>();
        Set<AcousticSourceProfile> pending=new HashSet<>();
        for(var profile:AcousticListeningProfile.values()) {
            // The observer pass is skipped entirely when nobody listens as an observer or admin.
            if(profile==AcousticListeningProfile.OBSERVER&&observers.isEmpty()&&admins.isEmpty()) continue;
            // Precondition: locations holds a map for every profile processed here.
            var located=locations.get(profile);
            located.forEach((speaker,source)->{
                // Only participants and admins speak into the participant pass.
                if(profile==AcousticListeningProfile.PARTICIPANT
                        &&!participants.contains(speaker)&&!admins.contains(speaker)) return;
                if(!participants.contains(speaker)&&!observers.contains(speaker)&&!admins.contains(speaker)) return;
                var field=fields.get(fieldKey.apply(source,profile));
                if(field==null) {
                    pending.add(new AcousticSourceProfile(speaker,profile));
                    return;
                }
                located.forEach((listener,target)-> {
                    boolean observer=observers.contains(listener)||admins.contains(listener);
                    // Observers and admins listen only in the observer pass, and everyone else
                    // only in the participant pass; nobody hears themselves.
                    if(speaker.equals(listener)||observer!=(profile==AcousticListeningProfile.OBSERVER)) return;
                    if(source.medium()!=target.medium()) return;
                    // At night both ends must resolve to the same non-null night room.
                    if(profile.requiresSameNightRoom()&&mode==AcousticMode.NIGHT) {
                        var room=topology.nightRooms().roomAt(source.pos());
                        if(room==null||!room.equals(topology.nightRooms().roomAt(target.pos()))) return;
                    }
                    // Cost is read at the listener's cell; under the participant profile, cost 30
                    // is audible and 31 is not.
                    if(field.costAt(target.pos())<=profile.maxCost()) {
                        audible.computeIfAbsent(speaker,ignored->new HashSet<>()).add(listener);
                    }
                });
            });
        }
        return new AcousticVoiceSnapshot(participants,audible,pending);
    }
}
