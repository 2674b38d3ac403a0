// Stand-in for FML's ModFileInfo, not the real one: a found mod file, by its mod id.
package net.neoforged.fml.loading.moddiscovery;

public record ModFileInfo(String modId) {
}
