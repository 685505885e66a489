/* Stand-in for the maker's veloster library, written from the app's calls. */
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
     * RepositoryModel type argument: some callers pass another entityClass.
     */
    @SuppressWarnings("unchecked")
    public static <R> R getDynamicFinder(Class<R> repository, Class<?> entityClass) {
        return (R) Proxy.newProxyInstance(repository.getClassLoader(), new Class<?>[]{repository},
                new DynamicFinder<Object>((Class<Object>) entityOf(repository)));
    }

    public static <T> Veloster<T> getVeloster(Class<T> entityClass) {
        return new Veloster<T>(entityClass);
    }

    // Every repository extends RepositoryModel<Entity> itself.
    private static Class<?> entityOf(Class<?> repository) {
        for (Type t : repository.getGenericInterfaces()) {
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == RepositoryModel.class) {
                return (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0];
            }
        }
        throw new IllegalArgumentException(repository.getName() + " does not extend RepositoryModel<entity>");
    }
}
