// Stand-in for the Flutter embedding (io.flutter): the standard method codec. The stand-in passes
// messages as objects, so it encodes nothing.
package io.flutter.plugin.common;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {}
}
