/*
 * Maps a stub class to the channel that stub calls through, and of() returns one channel for every
 * type.
 */
package codes.sf.springboot.grpc.client;

import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

@FunctionalInterface
public interface GrpcChannelSource {

    Channel resolve(Class<? extends AbstractStub<?>> type);

    static GrpcChannelSource of(Channel channel) {
        return type -> channel;
    }
}
