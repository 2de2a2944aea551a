/*
 * Turns 16 kHz mono PCM into a fixed-length voice feature vector and compares it with one stored
 * on disk. extractFeatures cuts the samples into overlapping frames and keeps the loud ones. Each
 * kept frame goes through a windowed FFT and mel band log energies, and the result is the
 * unit-length concatenation of the per-band mean and standard deviation. enroll averages several
 * such vectors, renormalizes them and writes the result to voiceprint.bin; verify reloads it,
 * extracts features from new audio and compares their dot product with a threshold. Vectors passed
 * to enroll should come from extractFeatures, or their length will not match verify's.
 */
package com.fenmerel.screenpal_android.core.voice

import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 声纹：从 16 kHz 单声道录音提取频谱特征（有声帧的梅尔频带对数能量的均值与标准差），
 * 注册时取三段样本特征的平均保存到应用目录，验证时按余弦相似度与阈值比较。
 */
class VoiceprintManager(context: Context) {
    /**
     * The existence of this file is the enrollment flag: deleteVoiceprint removes it, after which
     * isEnrolled reports false and verify fails.
     */
    private val file = File(context.applicationContext.filesDir, "voiceprint.bin")

    fun isEnrolled(): Boolean = file.exists()

    /** 提取一段录音的特征；有声部分太短（质量太低）时返回 null。 */
    fun extractFeatures(pcm: ShortArray): FloatArray? {
        // Frames are 512 samples long and start every 256, so each overlaps the next by half;
        // 16000 samples (1 s) give starts 0..15360, that is 61 frames, and fewer than 512 samples
        // give none.
        val frames = (0..pcm.size - FRAME_SIZE step HOP_SIZE).map { start ->
            FloatArray(FRAME_SIZE) { pcm[start + it].toFloat() }
        }
        if (frames.isEmpty()) return null
        val rms = frames.map { frame -> sqrt(frame.sumOf { (it * it).toDouble() } / FRAME_SIZE) }
        val loudest = rms.max()
        // A frame counts as voiced only if its RMS exceeds both the fixed floor of 200 and a tenth
        // of the loudest frame; with a loudest RMS of 5000 the cut-off becomes 500.
        val voiced = frames.filterIndexed { i, _ -> rms[i] > MIN_RMS && rms[i] > loudest * 0.1 }
        // The 20 voiced frames need not be contiguous.
        if (voiced.size < MIN_VOICED_FRAMES) return null
        val bandFrames = voiced.map { bandLogEnergies(it) }
        val mean = FloatArray(BANDS) { b -> bandFrames.map { it[b] }.average().toFloat() }
        val std = FloatArray(BANDS) { b ->
            sqrt(bandFrames.map { (it[b] - mean[b]).toDouble().pow(2) }.average()).toFloat()
        }
        // mean + std concatenates to 2 × 24 = 48 values; scaling them to unit length makes the dot
        // product in similarity a cosine.
        return normalize(mean + std)
    }

    /** 用（通常三段）样本特征注册声纹，覆盖旧的。 */
    fun enroll(samples: List<FloatArray>): Boolean {
        if (samples.isEmpty()) return false
        // The average of unit vectors is generally shorter than 1, so it is normalized again
        // before saving.
        val average = normalize(FloatArray(samples[0].size) { i -> samples.map { it[i] }.average().toFloat() })
        // Layout is one Int count followed by that many Floats, big-endian as DataOutputStream
        // writes them; load reads the same layout, and any earlier file is overwritten.
        DataOutputStream(file.outputStream()).use { out ->
            out.writeInt(average.size)
            average.forEach { out.writeFloat(it) }
        }
        return true
    }

    /** 录音与已注册声纹的相似度达到阈值时通过。 */
    fun verify(pcm: ShortArray, threshold: Float): Boolean {
        val enrolled = load() ?: return false
        val features = extractFeatures(pcm) ?: return false
        // Both vectors have unit length, so the score lies between -1 and 1.
        return similarity(features, enrolled) >= threshold
    }

    fun deleteVoiceprint() {
        file.delete()
    }

    private fun load(): FloatArray? {
        if (!file.exists()) return null
        return DataInputStream(file.inputStream()).use { input ->
            FloatArray(input.readInt()) { input.readFloat() }
        }
    }

    private fun similarity(a: FloatArray, b: FloatArray): Float {
        // Vectors of different length score 0, which fails any positive threshold.
        if (a.size != b.size) return 0f
        return a.indices.sumOf { (a[it] * b[it]).toDouble() }.toFloat()
    }

    private fun normalize(v: FloatArray): FloatArray {
        val norm = sqrt(v.sumOf { (it * it).toDouble() }).toFloat()
        // An all-zero vector is returned unchanged, which avoids dividing by zero.
        return if (norm == 0f) v else FloatArray(v.size) { v[it] / norm }
    }

    /** 汉宁窗 + FFT 功率谱，按梅尔刻度分 [BANDS] 个频带取对数能量，再减去帧内均值（与音量无关）。 */
    private fun bandLogEnergies(frame: FloatArray): FloatArray {
        // The Hann window tapers both ends of the frame toward zero before the FFT, which reduces
        // leakage between neighbouring bins.
        val re = DoubleArray(FRAME_SIZE) { frame[it] * (0.5 - 0.5 * cos(2 * PI * it / (FRAME_SIZE - 1))) }
        val im = DoubleArray(FRAME_SIZE)
        fft(re, im)
        val energies = FloatArray(BANDS) { band ->
            val low = binOf(melToHz(MEL_LOW + (MEL_HIGH - MEL_LOW) * band / BANDS))
            // Low bands are narrower than one 31.25 Hz bin, so high is forced to be at least one
            // past low; band 0 starts near 99.8 Hz, which is bin 3.
            val high = maxOf(low + 1, binOf(melToHz(MEL_LOW + (MEL_HIGH - MEL_LOW) * (band + 1) / BANDS)))
            // Adding 1e-6 keeps ln finite when a band holds no energy.
            ln((low until high).sumOf { re[it] * re[it] + im[it] * im[it] } + 1e-6).toFloat()
        }
        val frameMean = energies.average().toFloat()
        // Scaling the input by k adds the same 2·ln k to every log energy, and subtracting the
        // frame mean cancels it (apart from the 1e-6 term).
        return FloatArray(BANDS) { energies[it] - frameMean }
    }

    /**
     * Bins are 16000 / 512 = 31.25 Hz wide; the clamp to 1..256 skips the DC bin, and because 256
     * is used as an exclusive upper edge, no band reads past index 255.
     */
    private fun binOf(hz: Double) = (hz * FRAME_SIZE / SAMPLE_RATE).toInt().coerceIn(1, FRAME_SIZE / 2)

    private fun melToHz(mel: Double) = 700 * (10.0.pow(mel / 2595) - 1)

    /**
     * In-place iterative radix-2 FFT, so n must be a power of two (512 here): the first loop
     * reorders elements into bit-reversed index order, then each pass merges pairs of half-length
     * transforms using the twiddle factor e^(-2πik/len).
     */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { re[i] = re[j].also { re[j] = re[i] }; im[i] = im[j].also { im[j] = im[i] } }
        }
        var len = 2
        while (len <= n) {
            val angle = -2 * PI / len
            for (start in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(angle * k)
                    val wi = sin(angle * k)
                    val a = start + k
                    val b = a + len / 2
                    val xr = re[b] * wr - im[b] * wi
                    val xi = re[b] * wi + im[b] * wr
                    re[b] = re[a] - xr; im[b] = im[a] - xi
                    re[a] += xr; im[a] += xi
                }
            }
            len = len shl 1
        }
    }

    companion object {
        /**
         * binOf assumes samples at this rate; audio recorded at another rate would shift every
         * band edge.
         */
        const val SAMPLE_RATE = 16000
        private const val FRAME_SIZE = 512
        private const val HOP_SIZE = 256
        private const val BANDS = 24
        private const val MIN_RMS = 200.0
        private const val MIN_VOICED_FRAMES = 20
        private const val MEL_LOW = 150.0   // ≈100 Hz
        private const val MEL_HIGH = 2700.0 // ≈7 kHz
    }
}
