/*
 * Converts a Kotlin class reference to its Java class, swapping primitive types for their boxed
 * wrapper classes.
 */
package a.a.b

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass

fun <T : Any> KClass<T>.toJavaClass(): Class<T> {
    // Reads the Java class behind the reference; if the KClass is not a ClassReference, the cast
    // throws ClassCastException.
    val klass = (this as ClassReference).jClass
    if (!klass.isPrimitive) {
        @Suppress("UNCHECKED_CAST")
        return klass as Class<T>
    }
    // primitive classes are mapped to their wrapper classes
    val name = klass.name
    // Matching is by the primitive's Java name: Int::class gives the name "int", so it returns
    // java.lang.Integer.
    if (name == "double") return java.lang.Double::class.java as Class<T>
    if (name == "int") return java.lang.Integer::class.java as Class<T>
    if (name == "byte") return java.lang.Byte::class.java as Class<T>
    if (name == "char") return java.lang.Character::class.java as Class<T>
    if (name == "long") return java.lang.Long::class.java as Class<T>
    if (name == "void") return java.lang.Void::class.java as Class<T>
    if (name == "boolean") return java.lang.Boolean::class.java as Class<T>
    if (name == "float") return java.lang.Float::class.java as Class<T>
    if (name == "short") return java.lang.Short::class.java as Class<T>
    // Reached only by a primitive whose name none of the checks matched, which is returned
    // unchanged.
    @Suppress("UNCHECKED_CAST")
    return klass as Class<T>
}
