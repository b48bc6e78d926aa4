// Stand-in for com.google.firebase.database.Exclude (Firebase Realtime Database): keeps a field out of the mapping.
package com.google.firebase.database

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
