/*
 * Spring factory bean that builds one gRPC stub of a given class by calling the static new* method
 * of the named generated class. It passes that method the channel the GrpcChannelSource resolves
 * for the stub class, then runs the stub through the post-processors. Both setters are marked
 * required and must run before getObject, which dereferences both fields.
 */
package codes.sf.springboot.grpc.client.context;

import codes.sf.springboot.grpc.client.GrpcChannelSource;
import codes.sf.springboot.grpc.client.stubpostprocess.GenericGrpcStubPostProcessor;

import io.grpc.stub.AbstractStub;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.MethodInvoker;

class GrpcStubFactoryBean<S extends AbstractStub<S>> implements FactoryBean<S> {
    /**
     * Order matters because every blocking and future stub name also ends in "Stub", so the longer
     * suffixes are tried first; for example, FooBlockingStub matches BlockingStub and leads to
     * newBlockingStub.
     */
    private static final List<String> STUB_SUFFIXES = Arrays.asList("BlockingStub", "FutureStub", "Stub");
    private final String factoryClassName;
    private final Class<S> stubClass;
    private GrpcChannelSource channelSource;
    private List<GenericGrpcStubPostProcessor> postProcessors;

    public GrpcStubFactoryBean(String factoryClassName, Class<S> stubClass) {
        this.factoryClassName = factoryClassName;
        this.stubClass = stubClass;
    }

    @Required
    public void setChannelSource(GrpcChannelSource channelSource) {
        this.channelSource = channelSource;
    }

    @Required
    @Qualifier("GrpcClientAutoConfiguration_genericGrpcStubPostProcessors")
    public void setGrpcStubPostProcessors(List<GenericGrpcStubPostProcessor> postProcessors) {
        this.postProcessors = postProcessors;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public S getObject() throws Exception {
        // the generated factory class offers newStub, newBlockingStub and newFutureStub
        String suffix = STUB_SUFFIXES.stream().filter(s -> stubClass.getCanonicalName().endsWith(s)).findFirst().get();
        MethodInvoker methodInvoker = new MethodInvoker();
        methodInvoker.setStaticMethod(factoryClassName + ".new" + suffix);
        methodInvoker.setArguments(new Object[]{channelSource.resolve(stubClass)});
        methodInvoker.prepare();
        S stub = (S) methodInvoker.invoke();
        // Processors run in list order, and each one receives the stub returned by the previous
        // one; a processor whose supportsStubType is false for the stub's runtime class is
        // skipped.
        for(GenericGrpcStubPostProcessor processor:postProcessors) {
            if (processor.supportsStubType(stub.getClass())) {
                stub = (S) processor.postProcess(stub);
            }
        }
        return stub;
    }

    @Override
    public Class<?> getObjectType() {
        return stubClass;
    }
}
