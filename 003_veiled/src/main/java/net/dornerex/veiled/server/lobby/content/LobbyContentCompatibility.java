/*
 * Compares a release's content requirements with a host snapshot and returns the problems as an
 * immutable list, which is empty when the two are compatible. A missing requirement set or
 * snapshot gives a single issue immediately. Otherwise the method checks each required entry, each
 * required provider and both semantics labels, and collects every failure.
 */
package net.dornerex.veiled.server.lobby.content;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.hosting.catalogue.release.LobbyContentRequirements;

public final class LobbyContentCompatibility {
    private LobbyContentCompatibility() {}

    public static List<LobbyContentIssue> compare(
            LobbyContentRequirements required, HostContentSnapshot host) {
        // Null requirements are checked before a null host, so when both are null only the legacy
        // issue is returned.
        if (required == null) {
            return List.of(new LobbyContentIssue(LobbyContentIssue.Kind.LEGACY_CONTENT_UNVERIFIED, "manifest"));
        }
        if (host == null) {
            return List.of(new LobbyContentIssue(LobbyContentIssue.Kind.HOST_SNAPSHOT_MISSING, "host"));
        }

        ArrayList<LobbyContentIssue> issues = new ArrayList<>();
        // Only the first failing check per entry is reported, and the subject is the id alone,
        // without the registry. In the provider check, null always fails, empty (an unclaimed
        // minecraft entry) passes, and any other claimant must be a required provider. So an entry
        // claimed by "veiled" fails when "veiled" is not among the required providers.
        for (LobbyContentRequirements.RegistryRequirement requirement : required.registryEntries()) {
            HostContentSnapshot.Definition definition = host.definitions().get(
                    new HostContentSnapshot.EntryKey(requirement.registry(), requirement.id()));
            if (definition == null) {
                issues.add(new LobbyContentIssue(LobbyContentIssue.Kind.ENTRY_MISSING, requirement.id()));
            } else if (!requirement.definitionDigest().equals(definition.digest())) {
                issues.add(new LobbyContentIssue(LobbyContentIssue.Kind.ENTRY_CHANGED, requirement.id()));
            } else if (definition.provider() == null || (!definition.provider().isEmpty()
                    && required.providers().stream().noneMatch(provider ->
                    provider.providerId().equals(definition.provider())))) {
                issues.add(new LobbyContentIssue(LobbyContentIssue.Kind.PROVIDER_CONTRACT, requirement.id()));
            }
        }
        for (LobbyContentRequirements.ProviderRequirement requirement : required.providers()) {
            // The behavior contract must match the host string exactly, e.g. "version:1.4". A mod
            // absent from the host yields null and fails.
            if (!requirement.behaviorContract().equals(host.providers().get(requirement.providerId()))) {
                issues.add(new LobbyContentIssue(LobbyContentIssue.Kind.PROVIDER_CONTRACT, requirement.providerId()));
            }
        }
        if (!required.acousticSemantics().equals(host.acousticSemantics())) {
            issues.add(new LobbyContentIssue(LobbyContentIssue.Kind.ACOUSTIC_SEMANTICS, required.acousticSemantics()));
        }
        if (!required.navigationSemantics().equals(host.navigationSemantics())) {
            issues.add(new LobbyContentIssue(
                    LobbyContentIssue.Kind.NAVIGATION_SEMANTICS, required.navigationSemantics()));
        }
        return List.copyOf(issues);
    }
}
