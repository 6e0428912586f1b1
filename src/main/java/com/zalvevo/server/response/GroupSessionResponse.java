/*
 * Reply whose results map each String key to a list of Group objects.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.Group;

import java.util.List;
import java.util.Map;

public class GroupSessionResponse {
    public int status;
    public Map<String, List<Group>> results;
}
