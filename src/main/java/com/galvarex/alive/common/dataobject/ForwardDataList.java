package com.galvarex.alive.common.dataobject;

import java.util.ArrayList;

/**
 * A batch of collected data packets.
 */
public class ForwardDataList extends ArrayList<ForwardData> {

    private static final long serialVersionUID = -6191734264391208424L;
}
