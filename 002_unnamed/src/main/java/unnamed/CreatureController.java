package unnamed;

public class CreatureController extends Creature2 {
	public CreatureController() {
	}

	public CreatureController(boolean b) {
		this(0, 0, 0);
	}

	public CreatureController(int type, int px, int py) {
		super(type, 1 + px, 0 + py);
		reset();
	}

	public final void reset() {
		vars[87] = 0;
		vars[24] = 0;
		requestMove(3, 1, 0);
	}

	public final int selectState(int parm) {
		if (parm == 2) {
			vars[0] = 0;
			vars[87] = 2;
		} else if (parm == 1) {
			vars[0] = 0;
			vars[87] = 1;
		} else if (parm == 4) {
			vars[0] = 0;
			vars[87] = 3;
		} else {
			vars[0] = 0;
			vars[87] = 0;
		}
		return vars[0];
	}

	public final void updateState() {
		switch (vars[68]) {
		case 1: {
			if (vars[62] == 00000) {
				updateDirection(vars[29]);
				requestMove(3, 1, 0);
			} else
				requestMove(7, 1, 0);
		}
			break;
		case 2: {
			if (vars[62] == 00000) {
				updateSide(vars[71]);
			}
		}
			break;
		case 3: {
			if ((vars[72] > 0)) {
				vars[41] = ScreenMath.toFixedLong(-vars[72]);
			}
			vars[72] = 1;
			vars[62] = 0;
			updateSide(vars[71]);
			onActivate();
		}
			break;
		case 4: {
			vars[70] = ScreenMath.ticksToMillis(getFrameValue(vars[75], 1));
		}
			break;
		case 5: {
			vars[62] = 00000;
			updateDirection(vars[29]);
			requestMove(13, 0, 0);
			((StageScreen) MovingSprite.engine).playSound(18);
		}
			break;
		case 6: {
			vars[62] = 00000;
			vars[50] = vars[74];
			requestMove(0, 1, 0);
		}
			break;
		case 7: {
			if (vars[69] != vars[68]) {
				vars[87] = 00000;
				vars[62] = 00000;
				vars[50] = vars[74];
				updateDirection((vars[29] ^ 1));
				vars[51] = 00000;
				if (vars[48] == 00000) {
					vars[51] = 12867;
				}
				requestMove(14, 1, 0);
			}
		}
			break;
		case 9: {
			if (vars[62] == 00000) {
				vars[62] = 1;
				requestMove(7, 1, 0);
			} else {
				vars[62] = 00000;
				requestMove(3, 1, 0);
			}
		}
			break;
		case 10: {
			if (vars[62] == 00000) {
				updateSide(vars[71]);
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

	public final int tick2(int action, int delta) {
		int aiFlags = 00000;
		if (vars[55] == 1) {
			if (vars[57] == 1) {
				vars[28] = ((ScreenMath) MovingSprite.engine).fixedValueAlt(16384);
				if (vars[48] == 1) {
					vars[28] = vars[28] * (-1);
				}
			}
			return 00000;
		}
		if (vars[63] == 1) {
			if (vars[87] <= 1) {
				if (!((Hero) MovingSprite.engine).isPowerUp()) {
					int frame = currentFrame();
					if (getSlots().findHit(MovingSprite.frameOffsets, frame, 106) != null) {
						offsetBounds(MovingSprite.frameOffsets);
						if (Rect.intersects(
								((Hero) MovingSprite.engine).frameBuf,
								MovingSprite.frameOffsets)) {
							((Hero) MovingSprite.engine)
									.hurt(((PlayerState) MovingSprite.engine)
											.getRange(00000));
						}
					}
				}
			} else {
				if (getAnimation() == 15) {
					if (vars[81] == 00000) {
						vars[81] = 1;
						setPendingAttack(18, 0, 0, 107);
					}
				}
			}
			return 00000;
		}

		if (vars[70] > 0) {
			vars[70] -= ScreenMath.identityValue(delta);
			if (vars[68] == 10) {
				updateDirection(vars[29]);
			}
			if (vars[70] <= 0) {
				if (vars[68] == 4) {
					if (vars[87] == 2) {
						triggerAction(9);
					} else {
						triggerAction(8);
					}
				} else {
					if (vars[62] == 00000) {
						requestMove(3, 1, 0);
					} else
						requestMove(7, 1, 0);
				}

			} else {
				if (vars[62] == 00000) {
					requestMove(3, 1, 0);
				} else
					requestMove(7, 1, 0);
			}
			return 00000;
		}
		if (vars[68] == 5) {
			if (!isFinished()) {
				return 00000;
			}
		}

		if (vars[61] == 00000) {
			if (vars[43] == 0 || vars[43] == 1) {
				aiFlags = aiFlags | 64;
			} else {
				if (action == 10) {
					aiFlags = aiFlags | 4;
				} else if (action == 13) {
					if (((BattleStage) MovingSprite.engine).lastSpawnIndex >= 0) {
						if (vars[34] == vars[29]) {
							aiFlags = aiFlags | 32;
						}
					}
				}
			}
		}
		tickFrame((vars[61] == 00000), false, delta);
		if (vars[68] == 1) {
			if (vars[62] != 00000) {
				return 00000;
			}
			updateDirection(vars[29]);
			requestMove(3, 1, 0);
			return 00000;
		}
		if (vars[68] == 2) {
			vars[28] = ScreenMath.toFixed(FixedMath.cos(vars[71]) * vars[74]);
			vars[16] += -ScreenMath.toFixed(FixedMath.sin(vars[71])
					* vars[74]);
			if (vars[62] == 00000) {
				requestMove(0, 1, 0);
				return 00000;
			}
			requestMove(8, 1, 0);
			return 00000;
		}
		if (vars[68] == 3) {
			vars[28] = ScreenMath.toFixed(FixedMath.cos(vars[71]) * vars[74]);
			return 00000;
		}
		if (vars[68] == 6) {
			if (vars[35] == 00000) {
				if (vars[87] == 3) {
					if (vars[31] <= ScreenMath.toFixed(60)) {
						if (vars[61] == 00000) {
							if (vars[62] == 00000) {
								aiFlags |= 1;
							}
						}
					}
				} else {
					if (!((Hero) MovingSprite.engine).isPowerUp()) {
						if (vars[31] <= ScreenMath.toFixed(40)) {
							if (Math.abs(vars[39] - vars[32]) <= 4) {
								if (vars[61] == 00000) {
									if (vars[62] == 00000) {
										aiFlags |= 1;
									}
								}
							}
						}
					}
					if ((vars[31] <= ScreenMath.toFixed(80))
							|| (vars[44] == 1)) {
						if (vars[61] == 00000) {
							aiFlags |= 2;
						}
					}
				}
			}

			if ((vars[38] <= 0) && (vars[61] == 00000)) {
				if (((aiFlags & 1) != 0) && Monster.rollChance(8)) {
					updateDirection(vars[29]);
					if (vars[87] == 3) {
						vars[35] = ScreenMath.ticksToMillis(80);
						triggerAction(16);
					} else {
						vars[35] = ScreenMath.ticksToMillis(16);
						requestMove(4, 0, 1);
					}
					setLastHit(0, 0);
					vars[63] = 1;
				} else {
					int chance = vars[44] == 1 ? 6 : 4;
					if (((aiFlags & 2) != 0) && Monster.rollChance(chance)) {
						updateDirection(vars[29]);
						vars[35] = ScreenMath.ticksToMillis(32);
						triggerAction(8);
						setLastHit(1, 0);
					} else {
						boolean picked = false;
						if (((aiFlags & 32) != 0) && (vars[37] != 2)) {
							if (Monster.rollChance(5)) {
								onActivate();
								updateDirection(vars[29]);
								if (vars[29] == 1) {
									vars[51] = 00000;
								} else
									vars[51] = 12867;
								vars[40] = ((ScreenMath) MovingSprite.engine).fixedValueAlt(0x0004);
								setLastHit(2, 0);
								picked = true;
							}
						} else {
							if (((aiFlags & 4) != 0) && (vars[37] != 2)) {
								if (vars[33] == 00000) {
									if (vars[39] - vars[32] >= 2) {
										if (Monster.rollChance(5)) {
											onActivate();
											updateDirection(vars[29]);
											if (vars[31] <= ScreenMath
													.toFixed(28)) {
												vars[51] = 6433;
												vars[40] = 0;
											} else {
												if (vars[29] == 1) {
													vars[51] = 00000;
												} else
													vars[51] = 12867;
												vars[40] = ((ScreenMath) MovingSprite.engine)
														.fixedValueAlt(0x0004);
											}
											setLastHit(2, 0);
											picked = true;
										}
									}
								}
							} else {
								if (((aiFlags & 64) != 0) && Monster.rollChance(8)) {
									onActivate();
									vars[40] = ((ScreenMath) MovingSprite.engine)
											.fixedValueAlt(0x0004);
									vars[51] = 00000;
									if (vars[43] == 0) {
										vars[51] = 12867;
									}
									setLastHit(2, 0);
									picked = true;
								}
							}
						}
						// no attack was chosen: fall back to a movement
						if (!picked) {
							int pct2 = vars[44] == 1 ? 4
									: vars[31] >= ScreenMath.toFixed(80) ? 9 : 7;
							if ((vars[43] == -1) && Monster.rollChance(pct2)) {
								if (vars[31] <= ScreenMath.toFixed(8)) {
									if (Monster.rollChance(5)) {
										setLastHit(5, 12);
									} else {
										vars[51] = 00000;
										updateDirection(vars[29]);
										if (vars[29] == 00000) {
											vars[51] = 12867;
										}
										setLastHit(6, 12);
									}
								} else {
									setLastHit(4, 4);
								}
							} else if (vars[43] >= 2) {
								setLastHit(5, MathUtil.randomInRange(6, 18));
							} else if (Monster.rollChance(3)) {
								setLastHit(5, 6);
							} else {
								setLastHit(7, 3);
							}
						}
					}
				}
			}
			if (vars[36] == 4) {
				vars[51] = 00000;
				updateDirection(vars[29]);
				if (vars[29] == 00000) {
					vars[51] = 12867;
				}
				vars[28] = ScreenMath.toFixed(FixedMath.cos(vars[51])
						* vars[50]);
				vars[16] += -ScreenMath.toFixed(FixedMath.sin(vars[51])
						* vars[50]);
				requestMove(0, 1, 0);
			} else {
				if (vars[36] == 5) {
					vars[51] = 12867;
					updateDirection((vars[29] ^ 1));
					if (vars[29] == 00000) {
						vars[51] = 00000;
					}
					vars[28] = ScreenMath.toFixed(FixedMath.cos(vars[51])
							* vars[50]);
					vars[16] += -ScreenMath.toFixed(FixedMath.sin(vars[51])
							* vars[50]);
					requestMove(0, 1, 0);
				} else {
					if (vars[36] == 6) {
						vars[28] = ScreenMath.toFixed(FixedMath.cos(vars[51])
								* vars[50]);
						vars[16] += -ScreenMath.toFixed(FixedMath.sin(vars[51])
								* vars[50]);
						requestMove(0, 1, 0);
					} else {
						if (vars[36] == 2) {
							vars[28] = ScreenMath.toFixed(FixedMath
									.cos(vars[51]) * vars[40]);
						} else {
							if (vars[36] == 7) {
								if (vars[62] != 00000) {
									return 00000;
								}
								updateDirection(vars[29]);
								requestMove(3, 1, 0);
							}
						}
					}
				}
			}
		} else {
			if (vars[68] == 7) {
				if ((vars[43] == 0) || (vars[43] == 2)) {
					vars[51] = 00000;
					vars[48] = 1;
				} else {
					if ((vars[43] == 1)
							|| (vars[43] == 3)) {
						vars[51] = 12867;
						vars[48] = 00000;
					}
				}
				vars[28] = ScreenMath.toFixed(FixedMath.cos(vars[51])
						* vars[50]);
				vars[16] += -ScreenMath.toFixed(FixedMath.sin(vars[51])
						* vars[50]);
				requestMove(14, 1, 0);
			}
		}
		return 00000;
	}

	public final void resetPosition() {
		vars[16] = vars[41];
		vars[17] = vars[16];
		if (vars[87] == 1) {
			requestMove(17, 0, 0);
		} else {
			requestMove(1, 0, 0);
		}
	}

	public final void attack() {
		if (vars[87] == 1) {
			requestMove(16, 0, 1);
			vars[63] = 1;
		} else {
			requestMove(vars[67], 1, 0);
		}
	}

	public final void rest() {
		if (vars[55] == 1) {
			return;
		}
		vars[62] = 00000;
		if (vars[87] == 1) {
			requestMove(18, 0, 0);
		} else {
			requestMove(2, 0, 0);
		}
	}

	public final void takeDamage(int d, int pSkillID) {
		vars[18] -= d;
		if (vars[18] <= 0) {
			if (pSkillID == 2) {
				if (Monster.rollChance(5)) {
					requestMove(10, 0, 0);
				} else {
					vars[57] = 1;
					requestMove(11, 0, 0);
				}
				int i = MathUtil.randomInRange(0, 1);
				((StageScreen) MovingSprite.engine).playSound(14 + i);
			} else {
				requestMove(12, 0, 0);
				((StageScreen) MovingSprite.engine).playSound(16);
			}
			vars[55] = 1;
			vars[19] = 1;
		}
	}

	public final void performSkill(int skillId) {
		if (skillId == 8) {
			if (vars[62] == 1) {
				requestMove(9, 0, 0);
			} else {
				requestMove(6, 0, 0);
			}
			vars[45] = 8041;
			if (vars[48] == 1) {
				vars[45] = 4825;
			}
			setPendingAttack(11, vars[45], 40960, 105);
		} else if (skillId == 9) {
			if (vars[62] == 1) {
				requestMove(9, 0, 0);
			} else {
				requestMove(6, 0, 0);
			}
			vars[45] = 12867;
			if (vars[29] == 1) {
				vars[45] = 00000;
			}
			setPendingAttack(9, vars[45], 32768, 105);
		} else {
			vars[81] = 00000;
			requestMove(15, 0, 1);
		}
	}
}
