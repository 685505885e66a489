package br.com.allavio.veloster.orm;

/** Work run inside one database transaction by Veloster.runTrans. */
public interface TransactionalOperation {

    void execute();
}
