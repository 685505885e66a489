package br.com.allavio.veloster.tools;

import br.com.allavio.veloster.orm.Veloster;

/** Gives the repositories (dynamic finders) and the Veloster of each entity class. */
public class VelosterRepository {

    public static <R> R getDynamicFinder(Class<R> repository, Class<?> entityClass) { throw new UnsupportedOperationException(); }

    public static <T> Veloster<T> getVeloster(Class<T> entityClass) {
        return new Veloster<T>(entityClass);
    }
}
