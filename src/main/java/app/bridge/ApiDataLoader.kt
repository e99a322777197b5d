package app.bridge

import app.rewards.DataNode

/**
 * DataNode used by [UtilImpl.loadData] to load API data.
 */
class ApiDataLoader : DataNode()
