/*
 * Drives one enemy creature through integer slots in the inherited indexes array. updateState does
 * the one-off work for the state value in indexes[68]. think advances the animation by delta,
 * builds AI flags from the cell id and picks actions. takeDamage, rest, attack and performSkill
 * answer outside events by requesting moves. Shared slots tie these together: indexes[87] holds
 * the variant chosen by selectState, indexes[55] marks death, indexes[63] marks a close attack in
 * progress and indexes[70] is a countdown that think consumes.
 */
package unnamed;

public class CreatureController extends Creature2 {
	public CreatureController() {
	}

	public CreatureController(boolean b) {
		// The boolean is ignored; this gives sprite 0 with no extra indexes or items.
		this(0, 0, 0);
	}

	public CreatureController(int spriteIndex, int extraIndexes, int extraItems) {
		super(spriteIndex, 1 + extraIndexes, extraItems);
		reset();
	}

	/**
	 * Clears the variant and indexes[24], then requests move 3, the move think and updateState use
	 * when indexes[62] is 0.
	 */
	public final void reset() {
		indexes[87] = 0;
		indexes[24] = 0;
		requestMove(3, 1, 0);
	}

	/**
	 * Maps kind to a variant in indexes[87]: 1 and 2 keep their value, 4 becomes 3, and anything
	 * else gives 0 (kind 3 gives 0). indexes[0] is cleared first, so the result is always 0.
	 */
	public final int selectState(int kind) {
		if (kind == 2) {
			indexes[0] = 0;
			indexes[87] = 2;
		} else if (kind == 1) {
			indexes[0] = 0;
			indexes[87] = 1;
		} else if (kind == 4) {
			indexes[0] = 0;
			indexes[87] = 3;
		} else {
			indexes[0] = 0;
			indexes[87] = 0;
		}
		return indexes[0];
	}

	/**
	 * Values 8, 0, negatives and anything above 11 do nothing here; several cases choose move 3 or
	 * move 7 by indexes[62], the same pairing think uses.
	 */
	public final void updateState() {
		switch (indexes[68]) {
		case 1: {
			if (indexes[62] == 0) {
				updateDirection(indexes[29]);
				requestMove(3, 1, 0);
			} else
				requestMove(7, 1, 0);
		}
			break;
		case 2: {
			if (indexes[62] == 0) {
				updateSide(indexes[71]);
			}
		}
			break;
		case 3: {
			// indexes[41] is what resetPosition copies into indexes[16] and indexes[17]; because
			// indexes[72] is then forced to 1, a later entry into state 3 stores toFixedLong(-1)
			// if nothing else changes indexes[72].
			if ((indexes[72] > 0)) {
				indexes[41] = ScreenMath.toFixedLong(-indexes[72]);
			}
			indexes[72] = 1;
			indexes[62] = 0;
			updateSide(indexes[71]);
			onActivate();
		}
			break;
		case 4: {
			// Arms the countdown that think decrements; when it runs out in state 4, variant 2
			// triggers action 9 and the other variants trigger action 8.
			indexes[70] = ScreenMath.ticksToMillis(getFrameValue(indexes[75], 1));
		}
			break;
		case 5: {
			indexes[62] = 0;
			updateDirection(indexes[29]);
			requestMove(13, 0, 0);
			MovingSprite.engine.playSound(18);
		}
			break;
		case 6: {
			indexes[62] = 0;
			indexes[50] = indexes[74];
			requestMove(0, 1, 0);
		}
			break;
		case 7: {
			// Acts only when indexes[69] differs from indexes[68], so repeated calls while both
			// hold 7 change nothing; it turns the creature around and seeds indexes[51] from
			// indexes[48].
			if (indexes[69] != indexes[68]) {
				indexes[87] = 0;
				indexes[62] = 0;
				indexes[50] = indexes[74];
				updateDirection((indexes[29] ^ 1));
				indexes[51] = 0;
				if (indexes[48] == 0) {
					indexes[51] = 12867;
				}
				requestMove(14, 1, 0);
			}
		}
			break;
		case 9: {
			// Toggles indexes[62] and requests the matching move, so two calls restore the
			// starting pair.
			if (indexes[62] == 0) {
				indexes[62] = 1;
				requestMove(7, 1, 0);
			} else {
				indexes[62] = 0;
				requestMove(3, 1, 0);
			}
		}
			break;
		case 10: {
			if (indexes[62] == 0) {
				updateSide(indexes[71]);
				requestMove(3, 1, 0);
			} else
				requestMove(7, 1, 0);
		}
			break;
		case 11: {
			requestMove(5, 1, 0);
		}
			break;
		}
	}

	/**
	 * Every path returns 0. Early exits run in priority order: death, a close attack in progress,
	 * a live countdown, then an unfinished state-5 animation. Only after these are AI flags built,
	 * the animation ticked and the per-state logic run.
	 */
	public final int think(int cellId, int delta) {
		int aiFlags = 0;
		// indexes[57] is set only by the move-11 death in takeDamage; the value is negated when
		// indexes[48] is 1.
		if (indexes[55] == 1) {
			if (indexes[57] == 1) {
				indexes[28] = MovingSprite.engine.fixedValueAlt(16384);
				if (indexes[48] == 1) {
					indexes[28] = indexes[28] * (-1);
				}
			}
			return 0;
		}
		// Variants 0 and 1 test the rectangle findInto returns for 106 against engine.frameBuf and
		// call hurt on overlap. Other variants fire pending attack 18 once during animation 15,
		// with indexes[81] as the latch that performSkill clears.
		if (indexes[63] == 1) {
			if (indexes[87] <= 1) {
				if (!MovingSprite.engine.isPowerUp()) {
					int frame = getFrame();
					if (getFrames().findInto(MovingSprite.sharedRect, frame, 106) != null) {
						offsetBounds(MovingSprite.sharedRect);
						if (Rect.intersects(
								MovingSprite.engine.frameBuf,
								MovingSprite.sharedRect)) {
							MovingSprite.engine.hurt(MovingSprite.engine.getRange(0));
						}
					}
				}
			} else {
				if (getAnimation() == 15) {
					if (indexes[81] == 0) {
						indexes[81] = 1;
						setPendingAttack(18, 0, 0, 107);
					}
				}
			}
			return 0;
		}

		// Expiry in state 4 fires action 9 or 8; in every other case, expired or not, move 3 or 7
		// is restored by indexes[62].
		if (indexes[70] > 0) {
			indexes[70] -= ScreenMath.identityValue(delta);
			if (indexes[68] == 10) {
				updateDirection(indexes[29]);
			}
			if (indexes[70] <= 0) {
				if (indexes[68] == 4) {
					if (indexes[87] == 2) {
						triggerAction(9);
					} else {
						triggerAction(8);
					}
				} else {
					if (indexes[62] == 0) {
						requestMove(3, 1, 0);
					} else
						requestMove(7, 1, 0);
				}

			} else {
				if (indexes[62] == 0) {
					requestMove(3, 1, 0);
				} else
					requestMove(7, 1, 0);
			}
			return 0;
		}
		if (indexes[68] == 5) {
			if (!isFinished()) {
				return 0;
			}
		}

		// Flags are built only while indexes[61] is 0. Bit 64 is set when indexes[43] is 0 or 1;
		// otherwise bit 4 is set for cell 10, or bit 32 for cell 13 when lastSpawnIndex is not
		// negative and indexes[34] equals indexes[29].
		if (indexes[61] == 0) {
			if (indexes[43] == 0 || indexes[43] == 1) {
				aiFlags = aiFlags | 64;
			} else {
				if (cellId == 10) {
					aiFlags = aiFlags | 4;
				} else if (cellId == 13) {
					if (MovingSprite.engine.lastSpawnIndex >= 0) {
						if (indexes[34] == indexes[29]) {
							aiFlags = aiFlags | 32;
						}
					}
				}
			}
		}
		tickFrame((indexes[61] == 0), false, delta);
		if (indexes[68] == 1) {
			if (indexes[62] != 0) {
				return 0;
			}
			updateDirection(indexes[29]);
			requestMove(3, 1, 0);
			return 0;
		}
		if (indexes[68] == 2) {
			// The cosine of angle indexes[71] times speed indexes[74] sets indexes[28], and the
			// negated sine is added to indexes[16].
			indexes[28] = ScreenMath.toFixed(FixedMath.cos(indexes[71]) * indexes[74]);
			indexes[16] += -ScreenMath.toFixed(FixedMath.sin(indexes[71])
					* indexes[74]);
			if (indexes[62] == 0) {
				requestMove(0, 1, 0);
				return 0;
			}
			requestMove(8, 1, 0);
			return 0;
		}
		if (indexes[68] == 3) {
			indexes[28] = ScreenMath.toFixed(FixedMath.cos(indexes[71]) * indexes[74]);
			return 0;
		}
		if (indexes[68] == 6) {
			// Bits 1 and 2 are offered only while indexes[35], refilled after each attack, is 0.
			// Variant 3 uses only bit 1, within 60. Other variants need no power-up, range 40 and
			// indexes[39] within 4 of indexes[32] for bit 1, and range 80 or indexes[44] equal to
			// 1 for bit 2.
			if (indexes[35] == 0) {
				if (indexes[87] == 3) {
					if (indexes[31] <= ScreenMath.toFixed(60)) {
						if (indexes[61] == 0) {
							if (indexes[62] == 0) {
								aiFlags |= 1;
							}
						}
					}
				} else {
					if (!MovingSprite.engine.isPowerUp()) {
						if (indexes[31] <= ScreenMath.toFixed(40)) {
							if (Math.abs(indexes[39] - indexes[32]) <= 4) {
								if (indexes[61] == 0) {
									if (indexes[62] == 0) {
										aiFlags |= 1;
									}
								}
							}
						}
					}
					if ((indexes[31] <= ScreenMath.toFixed(80))
							|| (indexes[44] == 1)) {
						if (indexes[61] == 0) {
							aiFlags |= 2;
						}
					}
				}
			}

			// The first roll that succeeds wins: close attack, then action 8, then one of the
			// options for bits 32, 4 or 64. Of those three, only the first whose flag test passes
			// gets a roll, so a failed roll goes straight to the movement fallback.
			if ((indexes[38] <= 0) && (indexes[61] == 0)) {
				if (((aiFlags & 1) != 0) && Creature2.rollChance(8)) {
					updateDirection(indexes[29]);
					if (indexes[87] == 3) {
						indexes[35] = ScreenMath.ticksToMillis(80);
						triggerAction(16);
					} else {
						indexes[35] = ScreenMath.ticksToMillis(16);
						requestMove(4, 0, 1);
					}
					setDecision(0, 0);
					indexes[63] = 1;
				} else {
					int chance = indexes[44] == 1 ? 6 : 4;
					if (((aiFlags & 2) != 0) && Creature2.rollChance(chance)) {
						updateDirection(indexes[29]);
						indexes[35] = ScreenMath.ticksToMillis(32);
						triggerAction(8);
						setDecision(1, 0);
					} else {
						boolean picked = false;
						if (((aiFlags & 32) != 0) && (indexes[37] != 2)) {
							if (Creature2.rollChance(5)) {
								onActivate();
								updateDirection(indexes[29]);
								if (indexes[29] == 1) {
									indexes[51] = 0;
								} else
									indexes[51] = 12867;
								indexes[40] = MovingSprite.engine.fixedValueAlt(0x0004);
								setDecision(2, 0);
								picked = true;
							}
						} else {
							if (((aiFlags & 4) != 0) && (indexes[37] != 2)) {
								if (indexes[33] == 0) {
									// Within range 28 the angle is 6433 with indexes[40] at 0;
									// farther away it is 0 or 12867 by indexes[29].
									if (indexes[39] - indexes[32] >= 2) {
										if (Creature2.rollChance(5)) {
											onActivate();
											updateDirection(indexes[29]);
											if (indexes[31] <= ScreenMath
													.toFixed(28)) {
												indexes[51] = 6433;
												indexes[40] = 0;
											} else {
												if (indexes[29] == 1) {
													indexes[51] = 0;
												} else
													indexes[51] = 12867;
												indexes[40] = MovingSprite.engine.fixedValueAlt(0x0004);
											}
											setDecision(2, 0);
											picked = true;
										}
									}
								}
							} else {
								if (((aiFlags & 64) != 0) && Creature2.rollChance(8)) {
									onActivate();
									indexes[40] = MovingSprite.engine.fixedValueAlt(0x0004);
									indexes[51] = 0;
									if (indexes[43] == 0) {
										indexes[51] = 12867;
									}
									setDecision(2, 0);
									picked = true;
								}
							}
						}
						// no attack was chosen: fall back to a movement
						if (!picked) {
							// Example: with indexes[44] at 0, indexes[31] at toFixed(100) gives 9
							// and at toFixed(50) gives 7; indexes[44] at 1 gives 4 at any range.
							int pct2 = indexes[44] == 1 ? 4
									: indexes[31] >= ScreenMath.toFixed(80) ? 9 : 7;
							if ((indexes[43] == -1) && Creature2.rollChance(pct2)) {
								if (indexes[31] <= ScreenMath.toFixed(8)) {
									if (Creature2.rollChance(5)) {
										setDecision(5, 12);
									} else {
										indexes[51] = 0;
										updateDirection(indexes[29]);
										if (indexes[29] == 0) {
											indexes[51] = 12867;
										}
										setDecision(6, 12);
									}
								} else {
									setDecision(4, 4);
								}
							} else if (indexes[43] >= 2) {
								setDecision(5, MathUtil.randomInRange(6, 18));
							} else if (Creature2.rollChance(3)) {
								setDecision(5, 6);
							} else {
								setDecision(7, 3);
							}
						}
					}
				}
			}
			// The codes in indexes[36] match the setDecision first arguments above. 4 keeps the
			// direction, 5 reverses it, 6 reuses the stored angle, 2 sets only indexes[28] from
			// indexes[40], and 7 restores move 3 once indexes[62] is 0.
			if (indexes[36] == 4) {
				indexes[51] = 0;
				updateDirection(indexes[29]);
				if (indexes[29] == 0) {
					indexes[51] = 12867;
				}
				indexes[28] = ScreenMath.toFixed(FixedMath.cos(indexes[51])
						* indexes[50]);
				indexes[16] += -ScreenMath.toFixed(FixedMath.sin(indexes[51])
						* indexes[50]);
				requestMove(0, 1, 0);
			} else {
				if (indexes[36] == 5) {
					indexes[51] = 12867;
					updateDirection((indexes[29] ^ 1));
					if (indexes[29] == 0) {
						indexes[51] = 0;
					}
					indexes[28] = ScreenMath.toFixed(FixedMath.cos(indexes[51])
							* indexes[50]);
					indexes[16] += -ScreenMath.toFixed(FixedMath.sin(indexes[51])
							* indexes[50]);
					requestMove(0, 1, 0);
				} else {
					if (indexes[36] == 6) {
						indexes[28] = ScreenMath.toFixed(FixedMath.cos(indexes[51])
								* indexes[50]);
						indexes[16] += -ScreenMath.toFixed(FixedMath.sin(indexes[51])
								* indexes[50]);
						requestMove(0, 1, 0);
					} else {
						if (indexes[36] == 2) {
							indexes[28] = ScreenMath.toFixed(FixedMath
									.cos(indexes[51]) * indexes[40]);
						} else {
							if (indexes[36] == 7) {
								if (indexes[62] != 0) {
									return 0;
								}
								updateDirection(indexes[29]);
								requestMove(3, 1, 0);
							}
						}
					}
				}
			}
		} else {
			// indexes[43] of 0 or 2 gives angle 0 with indexes[48] set to 1, and 1 or 3 gives
			// 12867 with 0; other values keep the previous angle.
			if (indexes[68] == 7) {
				if ((indexes[43] == 0) || (indexes[43] == 2)) {
					indexes[51] = 0;
					indexes[48] = 1;
				} else {
					if ((indexes[43] == 1)
							|| (indexes[43] == 3)) {
						indexes[51] = 12867;
						indexes[48] = 0;
					}
				}
				indexes[28] = ScreenMath.toFixed(FixedMath.cos(indexes[51])
						* indexes[50]);
				indexes[16] += -ScreenMath.toFixed(FixedMath.sin(indexes[51])
						* indexes[50]);
				requestMove(14, 1, 0);
			}
		}
		return 0;
	}

	/**
	 * indexes[41] is filled by updateState case 3; variant 1 uses move 17 in place of move 1.
	 */
	public final void resetPosition() {
		indexes[16] = indexes[41];
		indexes[17] = indexes[16];
		if (indexes[87] == 1) {
			requestMove(17, 0, 0);
		} else {
			requestMove(1, 0, 0);
		}
	}

	/**
	 * For variant 1, setting indexes[63] makes think run its hit test on later calls; other
	 * variants replay the move stored in indexes[67].
	 */
	public final void attack() {
		if (indexes[87] == 1) {
			requestMove(16, 0, 1);
			indexes[63] = 1;
		} else {
			requestMove(indexes[67], 1, 0);
		}
	}

	/**
	 * Ignored after death. Clearing indexes[62] makes later fallbacks pick move 3; variant 1 uses
	 * move 18 in place of 2.
	 */
	public final void rest() {
		if (indexes[55] == 1) {
			return;
		}
		indexes[62] = 0;
		if (indexes[87] == 1) {
			requestMove(18, 0, 0);
		} else {
			requestMove(2, 0, 0);
		}
	}

	/**
	 * Health in indexes[18] has no floor, and indexes[55] is not checked first, so a further hit
	 * at or below zero repeats the death move and sound. Type 2 deaths pick move 10, or move 11
	 * with indexes[57] set, plus sound 14 + randomInRange(0, 1); other types use move 12 and sound
	 * 16.
	 */
	public final void takeDamage(int damage, int type) {
		indexes[18] -= damage;
		if (indexes[18] <= 0) {
			if (type == 2) {
				if (Creature2.rollChance(5)) {
					requestMove(10, 0, 0);
				} else {
					indexes[57] = 1;
					requestMove(11, 0, 0);
				}
				int i = MathUtil.randomInRange(0, 1);
				MovingSprite.engine.playSound(14 + i);
			} else {
				requestMove(12, 0, 0);
				MovingSprite.engine.playSound(16);
			}
			indexes[55] = 1;
			indexes[19] = 1;
		}
	}

	/**
	 * Skills 8 and 9 pick move 9 or 6 by indexes[62] and queue pending attack 105 with an angle in
	 * indexes[45], chosen by indexes[48] for skill 8 and by indexes[29] for skill 9. Any other id
	 * clears the indexes[81] latch and starts move 15, the animation that think watches to fire
	 * attack 18 once.
	 */
	public final void performSkill(int skillId) {
		if (skillId == 8) {
			if (indexes[62] == 1) {
				requestMove(9, 0, 0);
			} else {
				requestMove(6, 0, 0);
			}
			indexes[45] = 8041;
			if (indexes[48] == 1) {
				indexes[45] = 4825;
			}
			setPendingAttack(11, indexes[45], 40960, 105);
		} else if (skillId == 9) {
			if (indexes[62] == 1) {
				requestMove(9, 0, 0);
			} else {
				requestMove(6, 0, 0);
			}
			indexes[45] = 12867;
			if (indexes[29] == 1) {
				indexes[45] = 0;
			}
			setPendingAttack(9, indexes[45], 32768, 105);
		} else {
			indexes[81] = 0;
			requestMove(15, 0, 1);
		}
	}
}
