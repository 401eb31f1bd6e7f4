package ge.devtool.app.model

/** The platform of a connected device; declaration order is the sort order (Android first). */
enum class DevicePlatform { ANDROID, IOS }
