// Stand-in for Create's IControlContraption, not the real one: a block entity that moves a contraption (a bearing, a piston).
package com.simibubi.create.content.contraptions;

public interface IControlContraption {
}
