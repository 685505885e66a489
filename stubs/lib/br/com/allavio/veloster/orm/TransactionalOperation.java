/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.orm;

/** Work run inside one database transaction by Veloster.runTrans. */
public interface TransactionalOperation {

    void execute();
}
