/*
 * Wraps each component that has a name so that creating its instance runs inside an Android trace
 * section labelled with that name. Components without a name pass through unchanged, and the
 * returned list keeps the registrar's order.
 */
package firebase.registry;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {

    private static Object runInTrace(String tag, Component component, ComponentContainer container) {
        try {
            android.os.Trace.beginSection(tag);
            return component.getFactory().create(container);
        } finally {
            android.os.Trace.endSection();
        }
    }

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar original) {
        List<Component<?>> components = new ArrayList<>();

        for (Component<?> component : original.getComponents()) {
            String tag = component.getName();
            if (tag != null) {
                // the factory must call the component as it was before wrapping
                Component target = component;
                // target is needed because the lambda can only capture effectively final locals,
                // and component is reassigned here.
                component = target.withFactory((container) -> runInTrace(tag, target, container));
            }
            components.add(component);
        }

        return components;
    }

}
