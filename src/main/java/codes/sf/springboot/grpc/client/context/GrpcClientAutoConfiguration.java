/*
 * Turns every gRPC stub class found in the Spring Boot auto-configuration packages into an
 * injectable bean. The imported StubRegistrar scans those packages for subclasses of AbstractStub
 * and registers, for each one, a GrpcStubFactoryBean definition named after the stub class. The
 * definitions are autowired by type, so matching beans in the context, such as the ordered list of
 * GenericGrpcStubPostProcessor beans declared here, can be supplied to each factory bean.
 */
package codes.sf.springboot.grpc.client.context;

import codes.sf.springboot.grpc.client.stubpostprocess.GenericGrpcStubPostProcessor;

import io.grpc.stub.AbstractStub;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AssignableTypeFilter;

@AutoConfiguration
@Import(GrpcClientAutoConfiguration.StubRegistrar.class)
public class GrpcClientAutoConfiguration {

    @Bean("GrpcClientAutoConfiguration_genericGrpcStubPostProcessors")
    List<GenericGrpcStubPostProcessor> genericGrpcStubPostProcessors(
            ObjectProvider<GenericGrpcStubPostProcessor> postProcessors) {
        // The list follows the processors' Ordered/@Order ranking and is empty, not missing, when
        // none are defined.
        return postProcessors.orderedStream().collect(Collectors.toList());
    }

    static class StubRegistrar implements ImportBeanDefinitionRegistrar {

        @Override
        public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
            // Passing false turns off the default @Component filter, so the AbstractStub filter
            // below decides alone what is a candidate.
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AssignableTypeFilter(AbstractStub.class));
            // The registry must also be a BeanFactory, because AutoConfigurationPackages reads the
            // packages from it.
            for (String basePackage : AutoConfigurationPackages.get((BeanFactory) registry)) {
                for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                    String stubClassName = candidate.getBeanClassName();
                    registry.registerBeanDefinition(stubClassName, BeanDefinitionBuilder
                            .genericBeanDefinition(GrpcStubFactoryBean.class)
                            .addConstructorArgValue(stubClassName.substring(0, stubClassName.lastIndexOf('$')))
                            .addConstructorArgValue(stubClassName)
                            .setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE)
                            .getBeanDefinition());
                }
            }
        }
    }
}
