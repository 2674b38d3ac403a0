package dev.galvimex.bettercubicchunks;

import java.util.List;

/** On a client, the client mixins apply as well. */
@InGame.Client
class ClientMixinsApplyTest extends MixinsApplyTest {
    @Override
    List<String> lists() {
        return List.of("mixins", "client");
    }
}
