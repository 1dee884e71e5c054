package com.obririx.cardrecognizer;

import java.io.File;

import org.junit.Test;

/**
 * Writes the tiny card recognizer models and their label files (see TinyModels) into a folder:
 * mvn -q test -Dtest=ModelsExample -Dout=FOLDER
 */
public class ModelsExample {
    @Test
    public void write() throws Exception {
        File folder = new File(System.getProperty("out"));
        TinyModels.write(folder);
        for (File file : folder.listFiles()) {
            System.out.println(file + " " + file.length() + " bytes");
        }
    }
}
