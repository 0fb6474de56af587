/*
 * Match-scoped list of setting ids and effective values, with entries copied unmodifiable.
 */
package net.dornerex.veiled.network.view.reference;

import java.util.List;
import java.util.UUID;

public record PublicMatchSettingsView(UUID matchId,List<PublicMatchSettingsView.Entry>entries){
public PublicMatchSettingsView{entries=List.copyOf(entries);}
public record Entry(String settingId,String effectiveValue){}}
