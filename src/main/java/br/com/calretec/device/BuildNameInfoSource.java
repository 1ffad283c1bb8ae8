/*
 * Adapts a BuildInfo to InfoSource by returning its build name; a null BuildInfo is rejected up
 * front.
 */
package br.com.calretec.device;

import br.com.calretec.build.BuildInfo;

public class BuildNameInfoSource implements InfoSource {
    private BuildInfo build;

    public BuildNameInfoSource(BuildInfo build){
        if(build == null){
            throw new IllegalArgumentException("'build' parameter can`t be null");
        }
        this.build = build;
    }

    @Override
    public String getInfo() {
        return this.build.getBuildName();
    }
}
