package unnamed;

/**
 * Module of the game canvas chain between {@code StepQueue} and
 * {@code Scene}: holds the table of sound resource URLs, indexed by sound
 * slot (0..28). An empty string marks a slot without a sound.
 */
public abstract class LabelTable extends StepQueue {
    /**
     * Sound resource of each slot. Slots 0..8 are MIDI (music), 9..28
     * WAV effects (see {@code StageScreen.getMime}); every slot is played
     * by the code, so none is left empty.
     */
    public String[] soundUrls = {
        "/s00.mid", "/s01.mid", "/s02.mid", "/s03.mid", "/s04.mid",
        "/s05.mid", "/s06.mid", "/s07.mid", "/s08.mid", "/s09.wav",
        "/s10.wav", "/s11.wav", "/s12.wav", "/s13.wav", "/s14.wav",
        "/s15.wav", "/s16.wav", "/s17.wav", "/s18.wav", "/s19.wav",
        "/s20.wav", "/s21.wav", "/s22.wav", "/s23.wav", "/s24.wav",
        "/s25.wav", "/s26.wav", "/s27.wav", "/s28.wav"
    };
}
