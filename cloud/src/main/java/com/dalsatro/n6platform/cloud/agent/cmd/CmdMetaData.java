package com.dalsatro.n6platform.cloud.agent.cmd;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a caller adds to the commands it sends: the group they belong to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CmdMetaData {
    private String group;
}
