package br.com.allavio.veloster.tools;

import br.com.allavio.veloster.orm.RepositoryModel;
import br.com.allavio.veloster.orm.Veloster;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

/** Gives the repositories (dynamic finders) and the Veloster of each entity class. */
public class VelosterRepository {

    /**
     * A proxy implementing the repository interface: the RepositoryModel methods and finders
     * whose query is read from the method name when called. The entity is the interface's
     * RepositoryModel type argument; entityClass is used only when it has none.
     */
    @SuppressWarnings("unchecked")
    public static <R> R getDynamicFinder(Class<R> repository, Class<?> entityClass) {
        Class<?> entity = entityOf(repository);
        return (R) Proxy.newProxyInstance(repository.getClassLoader(), new Class<?>[]{repository},
                new DynamicFinder<Object>((Class<Object>) (entity != null ? entity : entityClass)));
    }

    public static <T> Veloster<T> getVeloster(Class<T> entityClass) {
        return new Veloster<T>(entityClass);
    }

    private static Class<?> entityOf(Class<?> repository) {
        for (Type t : repository.getGenericInterfaces()) {
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == RepositoryModel.class) {
                Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                if (arg instanceof Class) return (Class<?>) arg;
            }
            Class<?> raw = (Class<?>) (t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t);
            Class<?> found = entityOf(raw);
            if (found != null) return found;
        }
        return null;
    }
}
