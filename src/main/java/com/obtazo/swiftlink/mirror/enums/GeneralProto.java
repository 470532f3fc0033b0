/*
 * Defines a protobuf enum of response error codes, with wire numbers 0 through 16 plus a sentinel
 * for numbers it does not know, and the file descriptor that describes it. The static initializer
 * parses embedded descriptor data into a FileDescriptor, and GeneralError.getDescriptor reads the
 * first enum type from it, so every descriptor lookup on the enum depends on that initializer
 * having run. Numbers become constants through forNumber, to which the lite value map and the
 * deprecated valueOf(int) both delegate. Descriptors map to constants and back by position index
 * rather than by wire number.
 */
package com.obtazo.swiftlink.mirror.enums;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * Static holder only, since the private constructor below prevents instances.
 */
public final class GeneralProto {
    private GeneralProto() {
    }
    /**
     * Each constant stores its wire number in value, while the descriptor lookups use ordinal
     * position instead, so the declaration order of the constants must match the order of the
     * enum's values in the descriptor, or getValueDescriptor and valueOf(descriptor) will return
     * the wrong entries.
     */
    public enum GeneralError implements ProtocolMessageEnum {
        /**
         * <pre>
         * 响应正常
         * </pre>
         *
         * <code>OK = 0;</code>
         */
        OK(0),
        /**
         * <pre>
         * 未知的错误
         * </pre>
         *
         * <code>Unknown = 1;</code>
         */
        Unknown(1),
        /**
         * <pre>
         * 方法不存在
         * </pre>
         *
         * <code>Function_Not_Exist = 2;</code>
         */
        Function_Not_Exist(2),
        /**
         * <pre>
         * 参数不规范
         * </pre>
         *
         * <code>InvalidParam = 3;</code>
         */
        InvalidParam(3),
        /**
         * <pre>
         * 未配对
         * </pre>
         *
         * <code>UnPairedClient = 4;</code>
         */
        UnPairedClient(4),
        /**
         * <pre>
         * 该执行的操作没有文件系统足够的空间
         * </pre>
         *
         * <code>NotEnoughSpace = 5;</code>
         */
        NotEnoughSpace(5),
        /**
         * <pre>
         * IO错误
         * </pre>
         *
         * <code>IO_ERROR = 6;</code>
         */
        IO_ERROR(6),
        /**
         * <pre>
         * 没有写的权限
         * </pre>
         *
         * <code>No_Write_Permission = 7;</code>
         */
        No_Write_Permission(7),
        /**
         * <pre>
         * 没有读的权限
         * </pre>
         *
         * <code>No_Read_Permission = 8;</code>
         */
        No_Read_Permission(8),
        /**
         * <pre>
         * 对象在手机端没找到
         * </pre>
         *
         * <code>Not_Found = 9;</code>
         */
        Not_Found(9),
        /**
         * <pre>
         * 参数空
         * </pre>
         *
         * <code>ParamIsNull = 10;</code>
         */
        ParamIsNull(10),
        /**
         * <pre>
         * 丢失参数
         * </pre>
         *
         * <code>MissingParam = 11;</code>
         */
        MissingParam(11),
        /**
         * <pre>
         * json解析出错
         * </pre>
         *
         * <code>ParseJsonFail = 12;</code>
         */
        ParseJsonFail(12),
        /**
         * <code>CreateFolderFail = 13;</code>
         */
        CreateFolderFail(13),
        /**
         * <code>CreateFileFail = 14;</code>
         */
        CreateFileFail(14),
        /**
         * <code>DeleteFileFail = 15;</code>
         */
        DeleteFileFail(15),
        /**
         * <pre>
         *手机端没设置存储路径
         * </pre>
         *
         * <code>HaveNotSetSaveFolder = 16;</code>
         */
        HaveNotSetSaveFolder(16),
        /**
         * Sentinel for a wire number with no matching constant; getNumber and getValueDescriptor
         * throw for it, and forNumber never returns it.
         */
        UNRECOGNIZED(-1);
        /**
         * <pre>
         * 响应正常
         * </pre>
         *
         * <code>OK = 0;</code>
         */
        public static final int OK_VALUE = 0;
        /**
         * <pre>
         * 未知的错误
         * </pre>
         *
         * <code>Unknown = 1;</code>
         */
        public static final int Unknown_VALUE = 1;
        /**
         * <pre>
         * 方法不存在
         * </pre>
         *
         * <code>Function_Not_Exist = 2;</code>
         */
        public static final int Function_Not_Exist_VALUE = 2;
        /**
         * <pre>
         * 参数不规范
         * </pre>
         *
         * <code>InvalidParam = 3;</code>
         */
        public static final int InvalidParam_VALUE = 3;
        /**
         * <pre>
         * 未配对
         * </pre>
         *
         * <code>UnPairedClient = 4;</code>
         */
        public static final int UnPairedClient_VALUE = 4;
        /**
         * <pre>
         * 该执行的操作没有文件系统足够的空间
         * </pre>
         *
         * <code>NotEnoughSpace = 5;</code>
         */
        public static final int NotEnoughSpace_VALUE = 5;
        /**
         * <pre>
         * IO错误
         * </pre>
         *
         * <code>IO_ERROR = 6;</code>
         */
        public static final int IO_ERROR_VALUE = 6;
        /**
         * <pre>
         * 没有写的权限
         * </pre>
         *
         * <code>No_Write_Permission = 7;</code>
         */
        public static final int No_Write_Permission_VALUE = 7;
        /**
         * <pre>
         * 没有读的权限
         * </pre>
         *
         * <code>No_Read_Permission = 8;</code>
         */
        public static final int No_Read_Permission_VALUE = 8;
        /**
         * <pre>
         * 对象在手机端没找到
         * </pre>
         *
         * <code>Not_Found = 9;</code>
         */
        public static final int Not_Found_VALUE = 9;
        /**
         * <pre>
         * 参数空
         * </pre>
         *
         * <code>ParamIsNull = 10;</code>
         */
        public static final int ParamIsNull_VALUE = 10;
        /**
         * <pre>
         * 丢失参数
         * </pre>
         *
         * <code>MissingParam = 11;</code>
         */
        public static final int MissingParam_VALUE = 11;
        /**
         * <pre>
         * json解析出错
         * </pre>
         *
         * <code>ParseJsonFail = 12;</code>
         */
        public static final int ParseJsonFail_VALUE = 12;
        /**
         * <code>CreateFolderFail = 13;</code>
         */
        public static final int CreateFolderFail_VALUE = 13;
        /**
         * <code>CreateFileFail = 14;</code>
         */
        public static final int CreateFileFail_VALUE = 14;
        /**
         * <code>DeleteFileFail = 15;</code>
         */
        public static final int DeleteFileFail_VALUE = 15;
        /**
         * <pre>
         *手机端没设置存储路径
         * </pre>
         *
         * <code>HaveNotSetSaveFolder = 16;</code>
         */
        public static final int HaveNotSetSaveFolder_VALUE = 16;


        /**
         * Returns the number passed to the constructor, e.g. InvalidParam gives 3; the sentinel's
         * -1 is not a real wire number, so asking for it throws IllegalArgumentException instead.
         */
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static GeneralError valueOf(int value) {
            // Kept only as an alias; it has exactly the same null-on-unknown behaviour as
            // forNumber.
            return forNumber(value);
        }

        /**
         * Maps each number 0 to 16 to its constant; any other input, including -1, returns null
         * rather than UNRECOGNIZED, so callers must check for null, e.g. forNumber(9) gives
         * Not_Found but forNumber(17) gives null.
         */
        public static GeneralError forNumber(int value) {
            switch (value) {
                case 0:
                    return OK;
                case 1:
                    return Unknown;
                case 2:
                    return Function_Not_Exist;
                case 3:
                    return InvalidParam;
                case 4:
                    return UnPairedClient;
                case 5:
                    return NotEnoughSpace;
                case 6:
                    return IO_ERROR;
                case 7:
                    return No_Write_Permission;
                case 8:
                    return No_Read_Permission;
                case 9:
                    return Not_Found;
                case 10:
                    return ParamIsNull;
                case 11:
                    return MissingParam;
                case 12:
                    return ParseJsonFail;
                case 13:
                    return CreateFolderFail;
                case 14:
                    return CreateFileFail;
                case 15:
                    return DeleteFileFail;
                case 16:
                    return HaveNotSetSaveFolder;
                default:
                    return null;
            }
        }

        /**
         * Exposes the shared map that the protobuf runtime uses to turn parsed numbers into
         * constants.
         */
        public static Internal.EnumLiteMap<GeneralError>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Single stateless instance that delegates to forNumber, so unknown numbers again come
         * back as null.
         */
        private static final Internal.EnumLiteMap<
                GeneralError> internalValueMap =
                new Internal.EnumLiteMap<GeneralError>() {
                    public GeneralError findValueByNumber(int number) {
                        return GeneralError.forNumber(number);
                    }
                };

        /**
         * Looks up the descriptor entry by ordinal, e.g. Not_Found at ordinal 9 reads
         * getValues().get(9); the sentinel is rejected first with IllegalStateException.
         */
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            if (this == UNRECOGNIZED) {
                throw new IllegalStateException(
                        "Can't get the descriptor of an unrecognized enum value.");
            }
            return getDescriptor().getValues().get(ordinal());
        }

        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            // Takes the enum at index 0 of the file descriptor, so this relies on GeneralError
            // being the first enum type declared there.
            return GeneralProto.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * Cached once, because values() returns a fresh array on every call and
         * valueOf(descriptor) would otherwise copy it each time.
         */
        private static final GeneralError[] VALUES = values();

        public static GeneralError valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // A descriptor belonging to a different enum type would index the wrong table, so it
            // is refused outright.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            // Index -1 marks a value with no declared entry, which maps to the sentinel.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            // Uses the descriptor index as an ordinal, e.g. index 4 gives UnPairedClient.
            return VALUES[desc.getIndex()];
        }

        private final int value;

        private GeneralError(int value) {
            this.value = value;
        }


        // @@protoc_insertion_point(enum_scope:GeneralError)
    }

    /**
     * Returns the descriptor built in the static block; it is set when the class is initialized,
     * before this method can run.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Not final, but assigned only once, in the static block below.
     */
    private static  Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized descriptor data kept as string literals joined with +, and passed through
        // unchanged to the builder.
        String[] descriptorData = {
                "\n\022GeneralProto.proto*\321\002\n\014GeneralError\022\006\n" +
                        "\002OK\020\000\022\013\n\007Unknown\020\001\022\026\n\022Function_Not_Exist\020" +
                        "\002\022\020\n\014InvalidParam\020\003\022\022\n\016UnPairedClient\020\004\022\022" +
                        "\n\016NotEnoughSpace\020\005\022\014\n\010IO_ERROR\020\006\022\027\n\023No_Wri" +
                        "te_Permission\020\007\022\026\n\022No_Read_Permission\020\010" +
                        "\022\r\n\tNot_Found\020\t\022\017\n\013ParamIsNull\020\n\022\020\n\014Missi" +
                        "ngParam\020\013\022\021\n\rParseJsonFail\020\014\022\024\n\020CreateFo" +
                        "lderFail\020\r\022\022\n\016CreateFileFail\020\016\022\022\n\016DeleteF" +
                        "ileFail\020\017\022\030\n\024HaveNotSetSaveFolder\020\020B!\n\037com" +
                        ".nero.swiftlink.mirror.enumsb\006proto3"
        };
        // Parses the data into a FileDescriptor that declares no dependency files, hence the empty
        // array.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                        });


    }

    // @@protoc_insertion_point(outer_class_scope)
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * Casts to the lite registry and reuses that overload, whose body is empty, so neither
     * overload adds anything to the registry.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }
}
