package dev.galvimex.bettercubicchunks;

/** With stock Distant Horizons present (no cubic API), its band mixins apply as well. */
@InGame.Mods("distanthorizons")
class DhMixinsApplyTest extends MixinsApplyTest {
    static {
        System.setProperty("host.dh", "stock");
    }
}
