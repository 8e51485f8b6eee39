package com.zendeno.core.report.request;

/**
 * Asks for a reference path between two objects, answered by query.ShortestPathFinder; the
 * directions are tried in the order first to second, second to first, undirected.
 */
public class PathQuery extends BaseRequest {
  private long firstId;
  private long secondId;
  /**
   * The three direction flags are tried in the order given in the class comment; the first that
   * yields a path answers.
   */
  private boolean firstToSecond;
  private boolean secondToFirst;
  private boolean undirected;
  /**
   * Direction of reference traversal, used apart from the three direction flags.
   */
  private boolean outgoing;
  /**
   * When set, paths through class loaders are not followed.
   */
  private boolean ignoreClassLoaders;

  public PathQuery(long firstId, long secondId, boolean firstToSecond, boolean secondToFirst, boolean undirected,
      boolean outgoing, boolean ignoreClassLoaders) {
    // Set id 0: a path query is not tied to an object set.
    super(0);
    this.firstId = firstId;
    this.secondId = secondId;
    this.firstToSecond = firstToSecond;
    this.secondToFirst = secondToFirst;
    this.undirected = undirected;
    this.outgoing = outgoing;
    this.ignoreClassLoaders = ignoreClassLoaders;
  }

  public long getFirstId() {
    return firstId;
  }

  public long getSecondId() {
    return secondId;
  }

  public boolean isFirstToSecond() {
    return firstToSecond;
  }

  public boolean isSecondToFirst() {
    return secondToFirst;
  }

  public boolean isUndirected() {
    return undirected;
  }

  public boolean isOutgoing() {
    return outgoing;
  }

  public boolean isIgnoreClassLoaders() {
    return ignoreClassLoaders;
  }
}
