/*
 * Classifies an audio source by running native probes over its file descriptor in a fixed order
 * and returning an Info for the first probe that matches, without decoding any audio. Each probe
 * returns line-based key=value text. probeText turns a failed probe into empty text, and field
 * reads single keys from that text, so a failed or absent probe fails its test and control moves
 * on to the next probe. Matches for DTS go through dtsInfo, which adds the Auro and DTS:X probes.
 * sniff wraps the whole search and logs how long it took.
 */
package com.galnorix.player

/** Classification (codec/container/Atmos) d'une source via la sonde native, sans décoder. */
object AudioTrackProbe {

    /**
     * Fields with defaults keep the non-MQA and non-MPEG-H paths at false or 0; probe holds the
     * raw text of the probes that were consulted, joined by newlines.
     */
    data class Info(
        val codec: String,
        val container: String,
        val channels: Int,
        val rate: Int,
        val atmos: Boolean,
        val dtsx: Boolean,
        val auro: Boolean,
        val auroCx: Boolean,
        val probe: String,
        val dtsxProbe: String = "",
        val mqa: Boolean = false,
        val mqaStudio: Boolean = false,
        val mqaRate: Int = 0,
        val mpegh: Boolean = false,
    ) {
        /**
         * These are derived only from the codec string, so "aurocx", "ac4", "mpegh" and "aac" read
         * false for all three.
         */
        val isDolby: Boolean get() = codec == "truehd" || codec == "eac3" || codec == "ac3"
        val isDts: Boolean get() = codec == "dts"
        val isLosslessPcm: Boolean get() = codec == "flac" || codec == "pcm" || codec == "alac"
    }

    /**
     * Only the raw descriptor number reaches the probes, so pfd must stay open for the whole call;
     * it is not closed here.
     */
    fun sniff(pfd: android.os.ParcelFileDescriptor, name: String, container: String = ""): Info {
        val t0 = android.os.SystemClock.elapsedRealtime()
        val info = sniffInner(pfd, name, container)
        android.util.Log.i("galnorix", "sniff ${info.codec}/${info.container} ms=" + (android.os.SystemClock.elapsedRealtime() - t0))
        return info
    }

    private fun sniffInner(pfd: android.os.ParcelFileDescriptor, name: String, container: String): Info {
        val fd = pfd.fd

        // A Matroska summary carries codec=<...>; a blank container means the
        // native Matroska probe is asked for one.
        val summary = container.ifBlank { probeText(fd, name) { GalnorixNative.matroskaProbe(fd) } }
        // Any summary containing "codec=", including a non-blank container string passed in by the
        // caller, takes this path and is reported as "mkv".
        if (summary.contains("codec=")) {
            val codec = field(summary, "codec").orEmpty()
            if (codec == "dts") return dtsInfo(fd, name, "mkv", summary)
            // The MQA probe runs only for stereo FLAC; otherwise mqaP stays empty and every MQA
            // field reads false or 0.
            val mqaP = if (codec == "flac" && field(summary, "channels") == "2") {
                probeText(fd, name) { GalnorixNative.mqaProbe(fd) }
            } else ""
            // A missing or non-numeric value gives null from toIntOrNull, which becomes 0.
            val ch = field(summary, "channels")?.toIntOrNull() ?: 0
            val rate = field(summary, "rate")?.toIntOrNull() ?: 0
            val atmos = field(summary, "atmos") == "1"
            // The Auro probe runs only for FLAC or PCM inside Matroska.
            val matroskaAuro = (codec == "flac" || codec == "pcm") && auroOf(fd, name, "mkv")
            // When no MQA probe ran, the joined text simply ends with a newline.
            val probe = summary + "\n" + mqaP
            val mqa = field(mqaP, "mqa") == "1"
            val mqaStudio = field(mqaP, "mqa_studio") == "1"
            val mqaRate = field(mqaP, "mqa_original_rate")?.toIntOrNull() ?: 0
            return Info(codec, "mkv", ch, rate, atmos,
                dtsx = false, auro = matroskaAuro, auroCx = false, probe = probe, dtsxProbe = "",
                mqa = mqa, mqaStudio = mqaStudio, mqaRate = mqaRate)
        }

        // ALAC (Apple Lossless).
        val alacP = probeText(fd, name) { GalnorixNative.alacProbe(fd) }
        // This is a prefix test, so the ALAC probe's status line must come first in its output.
        if (alacP.startsWith("ALAC OK")) {
            val ch = field(alacP, "channels")?.toIntOrNull() ?: 0
            val rate = field(alacP, "rate")?.toIntOrNull() ?: 0
            val alacAuro = field(alacP, "auro") == "1"
            val alacMqa = field(alacP, "mqa") == "1"
            val alacMqaStudio = field(alacP, "mqa_studio") == "1"
            val alacMqaRate = field(alacP, "mqa_original_rate")?.toIntOrNull() ?: 0
            return Info("alac", "mp4", ch, rate, atmos = false, dtsx = false, auro = alacAuro, auroCx = false, probe = alacP, mqa = alacMqa, mqaStudio = alacMqaStudio, mqaRate = alacMqaRate)
        }

        // Conteneur MP4/M4A : conf Dolby en priorité.
        val mp4 = probeText(fd, name) { GalnorixNative.dolbyProbe(fd) }
        // When this is true, the AuroCx, MPEG-H, AAC and AC-4 probes are skipped; their strings
        // stay empty, so their field tests fail.
        val mp4Matched = field(mp4, "eac3") == "1" || field(mp4, "truehd") == "1" || field(mp4, "flac") == "1"
        val cx = if (mp4Matched) "" else probeText(fd, name) { GalnorixNative.auroCxProbe(fd) }
        val isAuroCx = field(cx, "auro_cx_detected") == "1"

        // MPEG-H 3D-Audio, sondé avant les autres sondes MP4.
        val mhP = if (mp4Matched || isAuroCx) "" else probeText(fd, name) { GalnorixNative.mpeghProbe(fd).orEmpty() }
        if (field(mhP, "mpegh") == "1") {
            val rate = field(mhP, "rate")?.toIntOrNull() ?: 0
            // The channel count is not read here and stays 0; the container comes from the probe,
            // or "mp4" when the probe gives none.
            return Info("mpegh", field(mhP, "container") ?: "mp4", 0, rate, atmos = false, dtsx = false, auro = false, auroCx = false, probe = mhP, mpegh = true)
        }

        // AAC, sur le chemin MP4 ; les sondes ci-dessus passent avant.
        val aacP = if (mp4Matched || isAuroCx) "" else probeText(fd, name) { GalnorixNative.aacProbe(fd) }
        if (field(aacP, "aac") == "1") {
            val ch = field(aacP, "channels")?.toIntOrNull() ?: 0
            val rate = field(aacP, "rate")?.toIntOrNull() ?: 0
            return Info("aac", "mp4", ch, rate, atmos = false, dtsx = false, auro = false, auroCx = false, probe = aacP)
        }

        val ac4P = if (mp4Matched || isAuroCx) "" else probeText(fd, name) { GalnorixNative.ac4Probe(fd).orEmpty() }
        if (field(ac4P, "ac4") == "1") {
            val ch = field(ac4P, "channels")?.toIntOrNull() ?: 0
            val rate = field(ac4P, "rate")?.toIntOrNull() ?: 0
            return Info("ac4", "mp4", ch, rate, atmos = false, dtsx = false, auro = false, auroCx = false, probe = ac4P)
        }

        // This is the same condition as mp4Matched || isAuroCx.
        if (isAuroCx || field(mp4, "eac3") == "1" || field(mp4, "truehd") == "1" || field(mp4, "flac") == "1") {
            // The order of the cases sets priority. For example, truehd=1 together with flac=1
            // yields "truehd", and eac3 is the fallback.
            val isTrueHd = field(mp4, "truehd") == "1"
            val isMp4Flac = field(mp4, "flac") == "1"
            val codec = when {
                isAuroCx -> "aurocx"
                isTrueHd -> "truehd"
                isMp4Flac -> "flac"
                else -> "eac3"
            }
            val mqaP = if (isMp4Flac && field(mp4, "flac_channels") == "2") {
                probeText(fd, name) { GalnorixNative.mqaProbe(fd) }
            } else ""
            // When "channels" is missing, the FLAC-specific key is used instead, so output holding
            // only flac_channels=2 gives ch = 2.
            val ch = field(mp4, "channels")?.toIntOrNull() ?: field(mp4, "flac_channels")?.toIntOrNull() ?: 0
            val rate = field(mp4, "rate")?.toIntOrNull() ?: field(mp4, "flac_rate")?.toIntOrNull() ?: 0
            // The JOC flag from the Dolby probe is passed on as the atmos field.
            val joc = field(mp4, "joc") == "1"
            val mp4Auro = codec == "flac" && auroOf(fd, name, "mp4")
            // For AuroCx the stored text is the AuroCx probe output, not the Dolby one.
            val probe = (if (isAuroCx) cx else mp4) + "\n" + mqaP
            val mqa = field(mqaP, "mqa") == "1"
            val mqaStudio = field(mqaP, "mqa_studio") == "1"
            val mqaRate = field(mqaP, "mqa_original_rate")?.toIntOrNull() ?: 0
            // The arguments are positional and follow Info's declaration order: atmos=joc,
            // dtsx=false, auro=mp4Auro, auroCx=isAuroCx, then probe text, an empty dtsxProbe, and
            // the MQA fields.
            return Info(codec, "mp4", ch, rate, joc, false, mp4Auro, isAuroCx, probe, "", mqa, mqaStudio, mqaRate)
        }

        // FLAC brut.
        val flacP = probeText(fd, name) { GalnorixNative.probeFd(fd) }
        if (flacP.startsWith("FLAC OK")) {
            // On this path the MQA probe runs whatever the channel count, unlike the Matroska, MP4
            // and WAV paths, which require stereo.
            val mqaP = probeText(fd, name) { GalnorixNative.mqaProbe(fd) }
            val ch = field(flacP, "channels")?.toIntOrNull() ?: 0
            val rate = field(flacP, "rate")?.toIntOrNull() ?: 0
            // This is a substring test anywhere in the probe output rather than a field lookup.
            val flacAuro = flacP.contains("auro_status=confirmed")
            val probe = flacP + "\n" + mqaP
            val mqa = field(mqaP, "mqa") == "1"
            val mqaStudio = field(mqaP, "mqa_studio") == "1"
            val mqaRate = field(mqaP, "mqa_original_rate")?.toIntOrNull() ?: 0
            return Info("flac", "flac", ch, rate, atmos = false, dtsx = false, auro = flacAuro, auroCx = false, probe = probe, dtsxProbe = "", mqa = mqa, mqaStudio = mqaStudio, mqaRate = mqaRate)
        }

        // RIFF/WAV LPCM, sondé après FLAC : un FLAC brut est déjà exclu.
        val wavP = probeText(fd, name) { GalnorixNative.wavProbe(fd) }
        val wavCh = field(wavP, "channels")?.toIntOrNull() ?: 0
        if (field(wavP, "wav") == "1") {
            // A WAV file that carries DTS is reported as DTS, with the DTS text placed before the
            // WAV text.
            val dtsWavRaw = probeText(fd, name) { GalnorixNative.dtsProbe(fd) }
            if (dtsWavRaw.contains("codec=dts")) return dtsInfo(fd, name, "wav", dtsWavRaw + "\n" + wavP)
            val wavAuro = field(probeText(fd, name) { GalnorixNative.wavAuroProbe(fd) }, "auro") == "1"
            val wavMqa = if (wavCh == 2) probeText(fd, name) { GalnorixNative.mqaProbe(fd) } else ""
            val probe = wavP + "\n" + wavMqa
            return Info("pcm", "wav", wavCh, field(wavP, "rate")?.toIntOrNull() ?: 0, atmos = false, dtsx = false, auro = wavAuro, auroCx = false, probe = probe, dtsxProbe = "", mqa = field(wavMqa, "mqa") == "1", mqaStudio = field(wavMqa, "mqa_studio") == "1", mqaRate = field(wavMqa, "mqa_original_rate")?.toIntOrNull() ?: 0)
        }

        // DTS inside an MP4 container.
        val mp4CodecP = probeText(fd, name) { GalnorixNative.mp4CodecProbe(fd) }
        if (mp4CodecP.contains("codec=dts")) return dtsInfo(fd, name, "mp4", mp4CodecP)
        // Raw or otherwise contained DTS streams.
        val dtsRaw = probeText(fd, name) { GalnorixNative.dtsProbe(fd) }
        // The container comes from the DTS probe, or "raw" when it reports none.
        if (dtsRaw.contains("codec=dts")) return dtsInfo(fd, name, field(dtsRaw, "container") ?: "raw", dtsRaw)

        // DTS:X probe, after the DTS parser.
        val dtsxProbe = probeText(fd, name) { GalnorixNative.dtsxProbe(fd, name) }
        // Either a positive asset count or an explicit dtsx=1 counts as a match. The same text is
        // passed as both probe and dtsxProbe, so dtsInfo does not run dtsxOf a second time.
        if ((field(dtsxProbe, "assets")?.toIntOrNull() ?: 0) > 0 || field(dtsxProbe, "dtsx") == "1") {
            val dtsxContainer = field(dtsxProbe, "container") ?: "raw"
            return dtsInfo(fd, name, dtsxContainer, dtsxProbe, dtsxProbe)
        }

        // Sonde de flux brut Dolby TrueHD / E-AC-3 / AC-3.
        val bsProbe = probeText(fd, name) { GalnorixNative.bitstreamProbe(fd) }
        val bsCodec = field(bsProbe, "codec")
        if (!bsCodec.isNullOrEmpty()) {
            // Plain Dolby codecs are reported as raw streams; any other codec this probe names is
            // labelled "ts".
            val bsContainer = when (bsCodec) {
                "truehd", "ac3", "eac3" -> "raw"
                else -> "ts"
            }
            // Either an Atmos flag or a JOC flag marks the stream as Atmos.
            val bsAtmos = field(bsProbe, "atmos") == "1" || field(bsProbe, "joc") == "1"
            return Info(bsCodec, bsContainer, field(bsProbe, "channels")?.toIntOrNull() ?: 0, field(bsProbe, "rate")?.toIntOrNull() ?: 0, atmos = bsAtmos, dtsx = false, auro = false, auroCx = false, probe = bsProbe)
        }

        // This is reached only when no probe matched; every flag is false and the probe text is
        // empty.
        return Info("unknown", "unknown", 0, 0, false, false, false, false, "", "")
    }

    /**
     * The default dtsxProbe argument runs dtsxOf only when the caller omits it. Channels and rate
     * come from the Auro probe first and then from the given probe, and a container of "m2ts" is
     * reported as "ts".
     */
    private fun dtsInfo(fd: Int, name: String, container: String, probe: String, dtsxProbe: String = dtsxOf(fd, name)): Info {
        val auroProbe = probeText(fd, name) { GalnorixNative.dtsAuroProbe(fd, name) }
        return Info(
            "dts", if (container == "m2ts") "ts" else container,
            field(auroProbe, "channels")?.toIntOrNull() ?: field(probe, "channels")?.toIntOrNull() ?: 0,
            field(auroProbe, "rate")?.toIntOrNull() ?: field(probe, "rate")?.toIntOrNull() ?: 0,
            atmos = false, dtsx = field(dtsxProbe, "dtsx") == "1",
            auro = field(auroProbe, "auro") == "1", auroCx = false,
            probe = auroProbe + "\n" + dtsxProbe + "\n" + probe, dtsxProbe = dtsxProbe,
        )
    }
    private fun dtsxOf(fd: Int, name: String): String = probeText(fd, name) { GalnorixNative.dtsxProbe(fd, name) }
    // Auro-3D counts only when the native probe reports it as confirmed.
    private fun auroOf(fd: Int, name: String, container: String): Boolean =
        probeText(fd, name) { GalnorixNative.auroProbe(fd, name) }.contains("auro_status=confirmed")
    /**
     * runCatching catches any Throwable from the native call, so a probe that fails reads as ""
     * and every field lookup on it returns null.
     */
    private fun probeText(fd: Int, name: String, call: () -> String): String =
        runCatching { call() }.getOrDefault("")
    /**
     * Only the first line that starts with the exact "key=" prefix is used, and its value is
     * everything after the first '='. For example, "mqa_studio=1" does not match the key "mqa",
     * and "rate=48000" yields "48000".
     */
    private fun field(text: String, key: String): String? =
        text.lineSequence().firstOrNull { it.startsWith("$key=") }?.substringAfter('=')
}
