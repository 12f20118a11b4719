/*
 * Builds typed setting keys in three groups (legacy, bundle and flag). Each group hands one shared
 * HashSet to every KeyFactory.create call it makes and exposes that set through a read-only keys
 * view. ModuleRegistry links the groups to VersionedRegistry callers: getKeysFor maps a group's
 * bundle key from KeyCatalog to that group's name set, and get maps a module number to a module
 * entry. Every key is a property of a Kotlin object, so an object's create calls run when that
 * object is first accessed, not when the file loads. What a group's set holds at a given moment
 * depends on which objects have been initialized by then.
 */
package app.settings

import android.os.PersistableBundle
import java.util.Collections
import prefs.Key
import prefs.VersionedRegistry

/**
 * Declares no abstract members; the interface serves only as a namespace for the nested key
 * objects, the companion and ModuleRegistry.
 */
interface SettingsRegistry {
    /**
     * Holds fifteen keys, and all of them pass this object's own keyStore to KeyFactory.create.
     */
    object LegacyKeys {
        /**
         * Public and mutable, so any caller can add or remove names, and keys would show those
         * changes. The only writers in this file are the create calls that receive it.
         */
        val keyStore: HashSet<String> = hashSetOf()
        /**
         * Takes its id from the SettingIds.legacyId() call, while the other keys read SettingIds
         * constants. Each Key<String> in this file uses the two-argument create form; every other
         * value type passes its Java class as a third argument.
         */
        val key1: Key<String> = KeyFactory.create(SettingIds.legacyId(), keyStore)
        val key2: Key<PersistableBundle> = KeyFactory.create(SettingIds.LEGACY_2.toString(), keyStore, PersistableBundle::class.java)
        val key3: Key<String> = KeyFactory.create(SettingIds.LEGACY_3, keyStore)
        /**
         * In Kotlin, Int::class.java is the primitive int class, not java.lang.Integer.
         * Long::class.java and Boolean::class.java below work the same way and give the primitive
         * long and boolean classes.
         */
        val key4: Key<Int> = KeyFactory.create(SettingIds.LEGACY_4.toString(), keyStore, Int::class.java)
        val key5: Key<Int> = KeyFactory.create(SettingIds.LEGACY_5.toString(), keyStore, Int::class.java)
        val key6: Key<Int> = KeyFactory.create(SettingIds.LEGACY_6.toString(), keyStore, Int::class.java)
        val key7: Key<String> = KeyFactory.create(SettingIds.LEGACY_7, keyStore)
        val key8: Key<String> = KeyFactory.create(SettingIds.LEGACY_8, keyStore)
        val key9: Key<Int> = KeyFactory.create(SettingIds.LEGACY_9.toString(), keyStore, Int::class.java)
        val key10: Key<PersistableBundle> = KeyFactory.create(SettingIds.LEGACY_10.toString(), keyStore, PersistableBundle::class.java)
        val key11: Key<PersistableBundle> = KeyFactory.create(SettingIds.LEGACY_11.toString(), keyStore, PersistableBundle::class.java)
        val key12: Key<String> = KeyFactory.create(SettingIds.LEGACY_12, keyStore)
        val key13: Key<String> = KeyFactory.create(SettingIds.LEGACY_13, keyStore)
        val key14: Key<String> = KeyFactory.create(SettingIds.LEGACY_14, keyStore)
        val key15: Key<String> = KeyFactory.create(SettingIds.LEGACY_15, keyStore)

        /**
         * A new Collections.unmodifiableSet wrapper is built on every read. The wrapper is a live
         * view, so names added to keyStore later still appear in it. Any mutating call made
         * through it throws UnsupportedOperationException.
         */
        val keys: Set<String>
            get() = Collections.unmodifiableSet(keyStore)

        const val LEVEL_100 = -100
        const val LEVEL_200 = -200
        const val LEVEL_700 = -700
        const val LEVEL_900 = -900
    }

    /**
     * The seven top-level keys and all nested objects write into this one keyStore. A nested
     * object that reads keySet forces BundleKeys to initialize first, so key1 to key7 always exist
     * before any nested key. Reading BundleKeys.keys alone does not run the create calls of
     * AudioKeys, InputKeys or the other nested objects.
     */
    object BundleKeys {
        val keyStore: HashSet<String> = hashSetOf()
        /**
         * Passes bundleId().toString() as the name, so whatever bundleId() returns is turned into
         * a string before create sees it.
         */
        val key1: Key<PersistableBundle> = KeyFactory.create(SettingIds.bundleId().toString(), keyStore, PersistableBundle::class.java)
        val key2: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_2.toString(), keyStore, PersistableBundle::class.java)
        val key3: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_3.toString(), keyStore, PersistableBundle::class.java)
        val key4: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_4.toString(), keyStore, PersistableBundle::class.java)
        val key5: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_5.toString(), keyStore, PersistableBundle::class.java)
        val key6: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_6.toString(), keyStore, PersistableBundle::class.java)
        val key7: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_7.toString(), keyStore, PersistableBundle::class.java)

        /**
         * Returns the mutable set itself, not a copy. The nested objects below use it to reach
         * keyStore, so every name they register lands in the same set that keys exposes.
         */
        val keySet: HashSet<String>
            get() = keyStore

        /**
         * Unlike keySet, this view rejects changes, but it still reflects names that nested
         * objects add after it was obtained.
         */
        val keys: Set<String>
            get() = Collections.unmodifiableSet(keyStore)

        /**
         * Its three keys share BundleKeys' set. That set gains their names only once AudioKeys
         * itself is accessed.
         */
        object AudioKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.bundleAudioId(), keySet)
            // Any::class.java is java.lang.Object, so this key's declared Java class places no
            // limit on the value type.
            val key2: Key<Any> = KeyFactory.create(SettingIds.BUNDLE_AUDIO_2.toString(), keySet, Any::class.java)
            // Long::class.java is the primitive long class.
            val key3: Key<Long> = KeyFactory.create(SettingIds.BUNDLE_AUDIO_3.toString(), keySet, Long::class.java)
        }

        object DisplayKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.bundleDisplayId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.BUNDLE_DISPLAY_2, keySet)
            val key3: Key<String> = KeyFactory.create(SettingIds.BUNDLE_DISPLAY_3, keySet)
            val key4: Key<String> = KeyFactory.create(SettingIds.BUNDLE_DISPLAY_4, keySet)
        }

        /**
         * Holds twenty-one keys, the largest nested bundle group. It mixes String, Int, Long,
         * Boolean and PersistableBundle values, all registered in the shared bundle set.
         */
        object InputKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.bundleInputId(), keySet)
            val key2: Key<Int> = KeyFactory.create(SettingIds.BUNDLE_INPUT_2.toString(), keySet, Int::class.java)
            val key3: Key<String> = KeyFactory.create(SettingIds.BUNDLE_INPUT_3, keySet)
            val key4: Key<String> = KeyFactory.create(SettingIds.BUNDLE_INPUT_4, keySet)
            val key5: Key<Int> = KeyFactory.create(SettingIds.BUNDLE_INPUT_5.toString(), keySet, Int::class.java)
            val key6: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_INPUT_6.toString(), keySet, PersistableBundle::class.java)
            val key7: Key<Long> = KeyFactory.create(SettingIds.BUNDLE_INPUT_7.toString(), keySet, Long::class.java)
            val key8: Key<Long> = KeyFactory.create(SettingIds.BUNDLE_INPUT_8.toString(), keySet, Long::class.java)
            val key9: Key<String> = KeyFactory.create(SettingIds.BUNDLE_INPUT_9, keySet)
            val key10: Key<String> = KeyFactory.create(SettingIds.BUNDLE_INPUT_10, keySet)
            val key11: Key<Boolean> = KeyFactory.create(SettingIds.BUNDLE_INPUT_11.toString(), keySet, Boolean::class.java)
            val key12: Key<String> = KeyFactory.create(SettingIds.BUNDLE_INPUT_12, keySet)
            val key13: Key<String> = KeyFactory.create(SettingIds.BUNDLE_INPUT_13, keySet)
            val key14: Key<String> = KeyFactory.create(SettingIds.BUNDLE_INPUT_14, keySet)
            val key15: Key<String> = KeyFactory.create(SettingIds.BUNDLE_INPUT_15, keySet)
            val key16: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_INPUT_16.toString(), keySet, PersistableBundle::class.java)
            val key17: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_INPUT_17.toString(), keySet, PersistableBundle::class.java)
            val key18: Key<String> = KeyFactory.create(SettingIds.BUNDLE_INPUT_18, keySet)
            val key19: Key<Boolean> = KeyFactory.create(SettingIds.BUNDLE_INPUT_19.toString(), keySet, Boolean::class.java)
            val key20: Key<Boolean> = KeyFactory.create(SettingIds.BUNDLE_INPUT_20.toString(), keySet, Boolean::class.java)
            val key21: Key<Long> = KeyFactory.create(SettingIds.BUNDLE_INPUT_21.toString(), keySet, Long::class.java)
        }

        /**
         * Passes keySet as the others do, so its names join the same BundleKeys set.
         */
        object ModuleKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.bundleModuleId(), keySet)
            val key2: Key<Int> = KeyFactory.create(SettingIds.BUNDLE_MODULE_2.toString(), keySet, Int::class.java)
            val key3: Key<String> = KeyFactory.create(SettingIds.BUNDLE_MODULE_3, keySet)
        }

        object NetworkKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.bundleNetworkId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_2, keySet)
            val key3: Key<Int> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_3.toString(), keySet, Int::class.java)
            val key4: Key<Int> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_4.toString(), keySet, Int::class.java)
            val key5: Key<String> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_5, keySet)
            val key6: Key<Int> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_6.toString(), keySet, Int::class.java)
            val key7: Key<String> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_7, keySet)
            val key8: Key<String> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_8, keySet)
            val key9: Key<String> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_9, keySet)
            val key10: Key<String> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_10, keySet)
            val key11: Key<Int> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_11.toString(), keySet, Int::class.java)
            val key12: Key<String> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_12, keySet)
            val key13: Key<String> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_13, keySet)
            val key14: Key<String> = KeyFactory.create(SettingIds.BUNDLE_NETWORK_14, keySet)
        }

        /**
         * Has the same simple name as FlagKeys.PowerKeys, but it is a different object that writes
         * into the bundle set, not the flag set. Code must qualify which one it means.
         */
        object PowerKeys {
            /**
             * Unlike most group leaders, this key1 is Boolean-typed, so its id is stringified and
             * the primitive boolean class is passed.
             */
            val key1: Key<Boolean> = KeyFactory.create(SettingIds.bundlePowerId().toString(), keySet, Boolean::class.java)
            val key2: Key<Boolean> = KeyFactory.create(SettingIds.BUNDLE_POWER_2.toString(), keySet, Boolean::class.java)
            val key3: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_POWER_3.toString(), keySet, PersistableBundle::class.java)
            val key4: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_POWER_4.toString(), keySet, PersistableBundle::class.java)
            val key5: Key<String> = KeyFactory.create(SettingIds.BUNDLE_POWER_5, keySet)
            val key6: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_POWER_6.toString(), keySet, PersistableBundle::class.java)
            /**
             * Array<String>::class.java is the String[] class, so key7 to key9 carry string
             * arrays.
             */
            val key7: Key<Array<String>> = KeyFactory.create(SettingIds.BUNDLE_POWER_7.toString(), keySet, Array<String>::class.java)
            val key8: Key<Array<String>> = KeyFactory.create(SettingIds.BUNDLE_POWER_8.toString(), keySet, Array<String>::class.java)
            val key9: Key<Array<String>> = KeyFactory.create(SettingIds.BUNDLE_POWER_9.toString(), keySet, Array<String>::class.java)
            val key10: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_POWER_10.toString(), keySet, PersistableBundle::class.java)
            val key11: Key<PersistableBundle> = KeyFactory.create(SettingIds.BUNDLE_POWER_11.toString(), keySet, PersistableBundle::class.java)
            val key12: Key<Int> = KeyFactory.create(SettingIds.BUNDLE_POWER_12.toString(), keySet, Int::class.java)
            val key13: Key<Long> = KeyFactory.create(SettingIds.BUNDLE_POWER_13.toString(), keySet, Long::class.java)
        }

        object SensorKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.bundleSensorId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.BUNDLE_SENSOR_2, keySet)
            /**
             * IntArray::class.java is the primitive int[] class, unlike Array<Int>, which would be
             * Integer[].
             */
            val key3: Key<IntArray> = KeyFactory.create(SettingIds.BUNDLE_SENSOR_3.toString(), keySet, IntArray::class.java)
            val key4: Key<String> = KeyFactory.create(SettingIds.BUNDLE_SENSOR_4, keySet)
        }
    }

    /**
     * The nested objects pass keySet for key1 and keyStore for their remaining keys. Because
     * keySet's getter returns keyStore itself, both arguments are the same HashSet, and every flag
     * key shares one set.
     */
    object FlagKeys {
        val keyStore: HashSet<String> = hashSetOf()
        /**
         * Typed as Any, with java.lang.Object as its Java class. It is the only key created
         * directly in FlagKeys, so it is the only flag name present right after FlagKeys
         * initializes.
         */
        val key1: Key<Any> = KeyFactory.create(SettingIds.flagId().toString(), keyStore, Any::class.java)

        /**
         * Returns the same instance as keyStore. The nested objects reach the set through both
         * names interchangeably.
         */
        val keySet: HashSet<String>
            get() = keyStore

        /**
         * Read-only live view; getKeysFor returns it for the flag group's bundle key.
         */
        val keys: Set<String>
            get() = Collections.unmodifiableSet(keyStore)

        object AccessKeys {
            // Reaches the set through keySet, while key2 to key14 name keyStore directly. Both
            // resolve to the same set, so switching between them changes nothing.
            val key1: Key<String> = KeyFactory.create(SettingIds.flagAccessId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.FLAG_ACCESS_2, keyStore)
            val key3: Key<String> = KeyFactory.create(SettingIds.FLAG_ACCESS_3, keyStore)
            val key4: Key<String> = KeyFactory.create(SettingIds.FLAG_ACCESS_4, keyStore)
            val key5: Key<String> = KeyFactory.create(SettingIds.FLAG_ACCESS_5, keyStore)
            val key6: Key<String> = KeyFactory.create(SettingIds.FLAG_ACCESS_6, keyStore)
            val key7: Key<String> = KeyFactory.create(SettingIds.FLAG_ACCESS_7, keyStore)
            val key8: Key<String> = KeyFactory.create(SettingIds.FLAG_ACCESS_8, keyStore)
            val key9: Key<String> = KeyFactory.create(SettingIds.FLAG_ACCESS_9, keyStore)
            val key10: Key<Boolean> = KeyFactory.create(SettingIds.FLAG_ACCESS_10.toString(), keyStore, Boolean::class.java)
            val key11: Key<Int> = KeyFactory.create(SettingIds.FLAG_ACCESS_11.toString(), keyStore, Int::class.java)
            val key12: Key<String> = KeyFactory.create(SettingIds.FLAG_ACCESS_12, keyStore)
            val key13: Key<String> = KeyFactory.create(SettingIds.FLAG_ACCESS_13, keyStore)
            val key14: Key<Boolean> = KeyFactory.create(SettingIds.FLAG_ACCESS_14.toString(), keyStore, Boolean::class.java)
        }

        object BatteryKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagBatteryId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.FLAG_BATTERY_2, keyStore)
            val key3: Key<String> = KeyFactory.create(SettingIds.FLAG_BATTERY_3, keyStore)
        }

        object CameraKeys {
            /**
             * The id is converted with toString(), and the primitive int class is passed because
             * the key holds Int values.
             */
            val key1: Key<Int> = KeyFactory.create(SettingIds.flagCameraId().toString(), keySet, Int::class.java)
            val key2: Key<Int> = KeyFactory.create(SettingIds.FLAG_CAMERA_2.toString(), keyStore, Int::class.java)
        }

        object ConnectionKeys {
            val key1: Key<Int> = KeyFactory.create(SettingIds.flagConnectionId().toString(), keySet, Int::class.java)
            val key2: Key<Int> = KeyFactory.create(SettingIds.FLAG_CONNECTION_2.toString(), keyStore, Int::class.java)
            val key3: Key<Int> = KeyFactory.create(SettingIds.FLAG_CONNECTION_3.toString(), keyStore, Int::class.java)
            val key4: Key<Boolean> = KeyFactory.create(SettingIds.FLAG_CONNECTION_4.toString(), keyStore, Boolean::class.java)
            val key5: Key<Boolean> = KeyFactory.create(SettingIds.FLAG_CONNECTION_5.toString(), keyStore, Boolean::class.java)
            val key6: Key<Boolean> = KeyFactory.create(SettingIds.FLAG_CONNECTION_6.toString(), keyStore, Boolean::class.java)
            val key7: Key<Int> = KeyFactory.create(SettingIds.FLAG_CONNECTION_7.toString(), keyStore, Int::class.java)
        }

        object SoundKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagSoundId(), keySet)
            val key2: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_SOUND_2.toString(), keyStore, PersistableBundle::class.java)
            val key3: Key<Any> = KeyFactory.create(SettingIds.FLAG_SOUND_3.toString(), keyStore, Any::class.java)
            val key4: Key<String> = KeyFactory.create(SettingIds.FLAG_SOUND_4, keyStore)
            val key5: Key<String> = KeyFactory.create(SettingIds.FLAG_SOUND_5, keyStore)
            val key6: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_SOUND_6.toString(), keyStore, PersistableBundle::class.java)
            val key7: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_SOUND_7.toString(), keyStore, PersistableBundle::class.java)
            val key8: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_SOUND_8.toString(), keyStore, PersistableBundle::class.java)
        }

        object DeviceKeys {
            val key1: Key<Int> = KeyFactory.create(SettingIds.flagDeviceId().toString(), keySet, Int::class.java)
            val key2: Key<String> = KeyFactory.create(SettingIds.FLAG_DEVICE_2, keyStore)
            val key3: Key<String> = KeyFactory.create(SettingIds.FLAG_DEVICE_3, keyStore)
        }

        object DisplayModeKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagDisplayModeId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.FLAG_DISPLAY_MODE_2, keyStore)
            val key3: Key<String> = KeyFactory.create(SettingIds.FLAG_DISPLAY_MODE_3, keyStore)
        }

        object HapticKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagHapticId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.FLAG_HAPTIC_2, keyStore)
            val key3: Key<Long> = KeyFactory.create(SettingIds.FLAG_HAPTIC_3.toString(), keyStore, Long::class.java)
            /**
             * ByteArray::class.java is the primitive byte[] class.
             */
            val key4: Key<ByteArray> = KeyFactory.create(SettingIds.FLAG_HAPTIC_4.toString(), keyStore, ByteArray::class.java)
        }

        object LocaleKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagLocaleId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.FLAG_LOCALE_2, keyStore)
            val key3: Key<String> = KeyFactory.create(SettingIds.FLAG_LOCALE_3, keyStore)
        }

        /**
         * Holds thirty-one keys. They mix String, Long, Boolean and many PersistableBundle values,
         * and all go into the flag set once this object is first accessed.
         */
        object NotificationKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagNotificationId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_2, keyStore)
            val key3: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_3, keyStore)
            val key4: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_4, keyStore)
            val key5: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_5, keyStore)
            val key6: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_6, keyStore)
            val key7: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_7, keyStore)
            val key8: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_8, keyStore)
            val key9: Key<Long> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_9.toString(), keyStore, Long::class.java)
            val key10: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_10, keyStore)
            val key11: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_11, keyStore)
            val key12: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_12, keyStore)
            val key13: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_13, keyStore)
            val key14: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_14, keyStore)
            val key15: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_15, keyStore)
            val key16: Key<String> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_16, keyStore)
            val key17: Key<Boolean> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_17.toString(), keyStore, Boolean::class.java)
            val key18: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_18.toString(), keyStore, PersistableBundle::class.java)
            val key19: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_19.toString(), keyStore, PersistableBundle::class.java)
            val key20: Key<Long> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_20.toString(), keyStore, Long::class.java)
            val key21: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_21.toString(), keyStore, PersistableBundle::class.java)
            val key22: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_22.toString(), keyStore, PersistableBundle::class.java)
            val key23: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_23.toString(), keyStore, PersistableBundle::class.java)
            val key24: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_24.toString(), keyStore, PersistableBundle::class.java)
            val key25: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_25.toString(), keyStore, PersistableBundle::class.java)
            val key26: Key<Boolean> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_26.toString(), keyStore, Boolean::class.java)
            val key27: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_27.toString(), keyStore, PersistableBundle::class.java)
            val key28: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_28.toString(), keyStore, PersistableBundle::class.java)
            val key29: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_29.toString(), keyStore, PersistableBundle::class.java)
            val key30: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_30.toString(), keyStore, PersistableBundle::class.java)
            val key31: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_NOTIFICATION_31.toString(), keyStore, PersistableBundle::class.java)
        }

        /**
         * A different object from BundleKeys.PowerKeys despite the same simple name. Its keys
         * register in the flag set, not the bundle set.
         */
        object PowerKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagPowerId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.FLAG_POWER_2, keyStore)
            val key3: Key<Long> = KeyFactory.create(SettingIds.FLAG_POWER_3.toString(), keyStore, Long::class.java)
            val key4: Key<Long> = KeyFactory.create(SettingIds.FLAG_POWER_4.toString(), keyStore, Long::class.java)
            val key5: Key<String> = KeyFactory.create(SettingIds.FLAG_POWER_5, keyStore)
        }

        object PrivacyKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagPrivacyId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.FLAG_PRIVACY_2, keyStore)
        }

        object ProfileKeys {
            /**
             * The only key in ProfileKeys, typed as a byte array, with byte[] passed as its class.
             */
            val key1: Key<ByteArray> = KeyFactory.create(SettingIds.flagProfileId().toString(), keySet, ByteArray::class.java)
        }

        object SecurityKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagSecurityId(), keySet)
        }

        object SensorDataKeys {
            val key1: Key<Boolean> = KeyFactory.create(SettingIds.flagSensorDataId().toString(), keySet, Boolean::class.java)
            /**
             * CharArray::class.java is the primitive char[] class. key3 in this object is int[].
             */
            val key2: Key<CharArray> = KeyFactory.create(SettingIds.FLAG_SENSOR_DATA_2.toString(), keyStore, CharArray::class.java)
            val key3: Key<IntArray> = KeyFactory.create(SettingIds.FLAG_SENSOR_DATA_3.toString(), keyStore, IntArray::class.java)
            val key4: Key<CharArray> = KeyFactory.create(SettingIds.FLAG_SENSOR_DATA_4.toString(), keyStore, CharArray::class.java)
            val key5: Key<CharArray> = KeyFactory.create(SettingIds.FLAG_SENSOR_DATA_5.toString(), keyStore, CharArray::class.java)
        }

        object StorageKeys {
            val key1: Key<Long> = KeyFactory.create(SettingIds.flagStorageId().toString(), keySet, Long::class.java)
            val key2: Key<String> = KeyFactory.create(SettingIds.FLAG_STORAGE_2, keyStore)
        }

        object SyncKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagSyncId(), keySet)
        }

        object TimeKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagTimeId(), keySet)
            val key2: Key<String> = KeyFactory.create(SettingIds.FLAG_TIME_2, keyStore)
        }

        object UpdateKeys {
            val key1: Key<String> = KeyFactory.create(SettingIds.flagUpdateId(), keySet)
            val key2: Key<PersistableBundle> = KeyFactory.create(SettingIds.FLAG_UPDATE_2.toString(), keyStore, PersistableBundle::class.java)
            val key3: Key<String> = KeyFactory.create(SettingIds.FLAG_UPDATE_3, keyStore)
        }
    }

    /**
     * registry refers to the ModuleRegistry object itself, so SettingsRegistry.registry and
     * SettingsRegistry.ModuleRegistry are one instance. Reading registry forces ModuleRegistry to
     * initialize.
     */
    companion object {
        val registry: ModuleRegistry = ModuleRegistry

        /**
         * These hold the same numbers as ModuleRegistry's MODULE_ONE, MODULE_TEN, MODULE_TWENTY
         * and MODULE_ZERO, but they are separate constants. Changing one set does not change the
         * other.
         */
        const val ONE = 1
        const val TEN = 10
        const val TWENTY = 20
        const val ZERO = 0
    }

    /**
     * Implements VersionedRegistry for this package with fixed values. It keeps no mutable state
     * of its own and answers every lookup from the key objects and the module constants.
     */
    object ModuleRegistry : VersionedRegistry {
        override val minVersion: Int = 0
        /**
         * Fixed at 1; toString reports only this value, not minVersion.
         */
        override val version: Int = 1

        /**
         * Lists exactly the three numbers that get resolves: 0, 10 and 20. A module added to only
         * one of the two would be reported as supported yet resolve to null, or resolve without
         * being listed. MODULE_ONE is in neither.
         */
        override val supportedModules: Set<Int> = setOf(MODULE_ZERO, MODULE_TEN, MODULE_TWENTY)

        // Names of the keys in the group that the given bundle key stands for.
        override fun getKeysFor(key: Key<PersistableBundle>): Set<String> {
            // A local alias for the KeyCatalog object, so each branch below calls its methods.
            val catalog = KeyCatalog
            // Compares key with each catalog key using equals, top to bottom, and stops at the
            // first match. A later catalog method is called only when the earlier branches fail.
            // For example, a key equal to catalog.flagKey() first fails against bundleKey(), then
            // matches and returns FlagKeys.keys. Any key matching none of the three gets an empty
            // set. If two catalog methods returned equal keys, the earlier branch would win.
            return when (key) {
                // Returning BundleKeys.keys initializes BundleKeys but none of its nested objects.
                // The returned view lists only the names registered so far and grows as nested
                // objects are accessed.
                catalog.bundleKey() -> BundleKeys.keys
                catalog.flagKey() -> FlagKeys.keys
                catalog.legacyKey() -> LegacyKeys.keys
                else -> emptySet()
            }
        }

        /**
         * A null result means the number is unknown. For example, get(10) gives PowerModule, while
         * get(1) (MODULE_ONE) or get(5) gives null.
         */
        override fun get(module: Int): ModuleEntry? {
            return when (module) {
                MODULE_ZERO -> DisplayModule
                MODULE_TEN -> PowerModule
                MODULE_TWENTY -> SensorModule
                else -> null
            }
        }

        /**
         * Yields "1" for version 1.
         */
        override fun toString(): String = version.toString()

        const val MODULE_ONE = 1
        /**
         * These can be used in supportedModules and get above their declaration because const
         * values are inlined at compile time rather than read during object initialization.
         */
        const val MODULE_TEN = 10
        const val MODULE_TWENTY = 20
        const val MODULE_ZERO = 0
    }
}
