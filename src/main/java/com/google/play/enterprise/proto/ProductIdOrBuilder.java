/*
 * Declares the readers that ProductId and its Builder both implement, with the Builder delegating
 * each one to its wrapped message.
 */
package com.google.play.enterprise.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface ProductIdOrBuilder extends MessageLiteOrBuilder {
    @Override
    MessageLite getDefaultInstanceForType();

    /**
     * ProductId maps an unknown stored number to ANDROID_APP, so only hasFirstType shows whether
     * the field was set.
     */
    ProductId.FirstType getFirstType();

    String getPackageName();

    ByteString getPackageNameBytes();

    ProductId.SecondType getSecondType();

    boolean hasFirstType();

    boolean hasPackageName();

    boolean hasSecondType();

    @Override
    boolean isInitialized();
}
