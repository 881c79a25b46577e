package com.telronix.data

/** The kind of device the app runs on; setup asks different things of each. */
enum class DeviceForm { Desktop, Phone }

/** What setup knows of this machine: its processor [cores] and the memory it may use, in MiB. */
data class DeviceFit(val cores: Int, val memoryMib: Long) {
    companion object {
        /** This machine, as the Java runtime sees it. */
        fun here(): DeviceFit = Runtime.getRuntime().let { DeviceFit(it.availableProcessors(), it.maxMemory() / (1024 * 1024)) }
    }
}

/**
 * What setup suggests for a machine. [light] turns on the light effects (fewer animations,
 * smaller thumbnails); [reasons] say why, for the setup page.
 */
data class FitRecommendation(val light: Boolean, val reasons: List<String> = emptyList()) {
    /** The light settings that follow the suggestion. */
    fun applied(to: LightSettings): LightSettings = if (light) LightSettings(reducedMotion = true, lightThumbnails = true) else to
}

/** The rules behind [FitRecommendation]. */
object DeviceFitRules {
    /** Fewer cores than this make animations and big thumbnails costly. */
    const val FEW_CORES = 4
    /** Less memory for the app than this (MiB) makes big thumbnails costly. */
    const val LITTLE_MEMORY_MIB = 1024L

    /**
     * Light effects are suggested on a small machine, on battery, or on a metered link, unless
     * they are on already.
     */
    fun recommendations(fit: DeviceFit, now: LightSettings, onBattery: Boolean, metered: Boolean): FitRecommendation {
        val reasons = buildList {
            if (fit.cores < FEW_CORES) add("cores")
            if (fit.memoryMib < LITTLE_MEMORY_MIB) add("memory")
            if (onBattery) add("battery")
            if (metered) add("metered")
        }
        val alreadyLight = now.reducedMotion && now.lightThumbnails
        return FitRecommendation(reasons.isNotEmpty() && !alreadyLight, reasons)
    }
}
