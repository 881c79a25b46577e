/*
 * Classifies palette rows by type through `SwitchBootstraps.typeSwitch` call sites that are linked
 * on first use rather than at class load. `rowRank` and `rowRankAlt` each own one slot of the
 * shared `linkage` array, and both get the bootstrap handle from `switchBootstrap`, which caches
 * it in a third slot. `Linkage` holds either a linked value or the `LinkageError` from linking, so
 * a failed link keeps rethrowing the same error. `keep` publishes each slot with compare-and-set,
 * so racing threads end up sharing one result.
 */
package com.telronix.desktop.ui

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

// Lazily linked `typeSwitch` call sites over the PaletteRow types. Each call returns
// the index of the first case class the row is an instance of, or -1 for null.
// Linked call sites (or linkage errors) are cached in `linkage` so they are bootstrapped once.
private fun rowRank(row: Any?, offset: Int): Int {
    // A LinkageError is cached here, including the BootstrapMethodError that `site` wraps around
    // other exceptions. Other Errors pass through uncached, so the next call retries.
    val linked = linkage[0] ?: try {
        linkage.keep(0, Linkage.site(switchBootstrap(), MethodHandles.lookup(), "typeSwitch", rowRankType(), PaletteRow.Heading::class.java, PaletteRow.Video::class.java, PaletteRow.Skeleton::class.java, PaletteRow.Note::class.java, PaletteRow.Recent::class.java, PaletteRow.Chat::class.java, PaletteRow.MoreChats::class.java, PaletteRow.Action::class.java, PaletteRow.GoTo::class.java, PaletteRow.Link::class.java), null)
    } catch (e: LinkageError) { linkage.keep(0, null, e) }
    // `site` has already checked that the target type equals `rowRankType`, so the exact
    // invocation matches. `offset` is the case index where matching starts; for example, a Video
    // row with offset 2 skips case 1, matches nothing later and gives 10.
    return (linked.get() as CallSite).target.invokeExact(row, offset) as Int
}

/**
 * Slot 0 is the `rowRank` call site, slot 1 is the bootstrap handle and slot 2 is the `rowRankAlt`
 * call site.
 */
private val linkage =
    AtomicReferenceArray<Linkage?>(3)

private class Linkage(private val v: Any?, private val e: LinkageError?) {
    companion object {
        fun constant(f: MethodHandle, vararg a: Any?): Any? = try {
            if (f.type().parameterCount() < 2 ||
                f.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                throw BootstrapMethodError()
            }
            // Passing the result through `identity` of the type argument `a[2]` casts it to that
            // class. A mismatch becomes a BootstrapMethodError.
            MethodHandles.identity(a[2] as Class<*>).invoke(f.invokeWithArguments(*a))
        } catch (error: Error) {
            // Errors are rethrown unchanged and any other throwable is wrapped, so callers only
            // ever see Errors.
            throw error
        } catch (troublemaker: Throwable) {
            throw BootstrapMethodError(troublemaker)
        }

        fun site(f: MethodHandle, vararg a: Any?): Any? = try {
            (f.invokeWithArguments(*a) as? CallSite ?: throw ClassCastException()).also {
                // `a[2]` is the requested MethodType, and a call site whose target type differs is
                // rejected.
                if (it.target.type() != a[2]) throw WrongMethodTypeException()
            }
        } catch (error: Error) {
            throw error
        } catch (troublemaker: Throwable) {
            throw BootstrapMethodError(troublemaker)
        }

        /**
         * Uses the cause when it is already a LinkageError; otherwise it maps the reflective
         * exception to the matching Error, with the original as its cause.
         */
        fun failure(f: ReflectiveOperationException): LinkageError =
            (f.cause as? LinkageError) ?: (when (f) {
                is NoSuchFieldException -> NoSuchFieldError(f.message)
                is NoSuchMethodException -> NoSuchMethodError(f.message)
                is IllegalAccessException -> IllegalAccessError(f.message)
                else -> IncompatibleClassChangeError(f.message)
            }.apply { initCause(f.cause ?: f) })
    }

    // Throws the cached linkage error, if any; otherwise returns the linked value.
    fun get(): Any? { throw e ?: return v }
}

/**
 * Only the first writer fills an empty slot, and a thread that loses the race returns the winner's
 * Linkage.
 */
private fun AtomicReferenceArray<Linkage?>.keep(x: Int, v: Any?, e: LinkageError?): Linkage =
    compareAndSet(x, null, Linkage(v, e)).let { this[x]!! }

private fun switchBootstrap(): MethodHandle {
    val linked = linkage[1] ?: try {
        linkage.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()), null)
    } catch (f: ReflectiveOperationException) {
        linkage.keep(1, null, Linkage.failure(f))
    } catch (e: LinkageError) { linkage.keep(1, null, e) }
    return linked.get() as MethodHandle
}

/**
 * Uses the same ten types in a different order, so the indices differ: a Chat row gives 5 in
 * `rowRank` but 1 here.
 */
private fun rowRankAlt(row: Any?, offset: Int): Int {
    val linked = linkage[2] ?: try {
        linkage.keep(2, Linkage.site(switchBootstrap(), MethodHandles.lookup(), "typeSwitch", rowRankType(), PaletteRow.Recent::class.java, PaletteRow.Chat::class.java, PaletteRow.MoreChats::class.java, PaletteRow.Video::class.java, PaletteRow.Action::class.java, PaletteRow.Link::class.java, PaletteRow.GoTo::class.java, PaletteRow.Heading::class.java, PaletteRow.Skeleton::class.java, PaletteRow.Note::class.java), null)
    } catch (e: LinkageError) { linkage.keep(2, null, e) }
    return (linked.get() as CallSite).target.invokeExact(row, offset) as Int
}

private fun rowRankType() =
    MethodType.methodType(Int::class.javaPrimitiveType!!, Any::class.java, Int::class.javaPrimitiveType!!)

/**
 * This is the standard bootstrap shape, and the trailing `Object[]` collects the case classes
 * passed after the MethodType.
 */
private fun bootstrapType() = MethodType.methodType(CallSite::class.java,
    MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java)
