/*
 * Holds the name of the node location a connection uses.
 */
package com.x9453.vpn.data.dto

data class NodeData(val location: String)
