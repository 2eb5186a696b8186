/*
 * Boolean combination of elements, each wrapped in a QueryNode whose Operator defaults to MUST.
 * The node list is created on the first add, so getElements returns null and iterator returns an
 * empty iterator until then. toString renders a parenthesized expression that puts the MUST and
 * MUST_NOT clauses first and the SHOULD clauses after them. serialize writes the nodes to the JSON
 * array "es", and deserialize rebuilds them through SerializeUtil, restoring MUST wherever no
 * operator was stored.
 */
package cn.melneria.search.common.query.elements;

import cn.melneria.search.common.query.Operator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 本类用于设置bool查询的元素
 */
public class Tree extends Element implements Iterable<Tree.QueryNode> {
    /**
     * Stays null until a node is added; every reader goes through getElements(false) and handles
     * null.
     */
    private List<QueryNode> elements;
    /**
     * Carried only through JSON; toString(true) throws when this flag is set.
     */
    private boolean disableCoord;

    public Tree() {

    }

    public Tree(float boost) {
        super(boost);
    }

    /**
     * 节点对象，用于设置组成查询树的数据对象，其中包含子节点以及可能的子查询字符串
     */
    public static final class QueryNode {
        public Element element;
        /**
         * The default stays MUST unless the two-argument constructor is used; the public field can
         * also be reassigned directly.
         */
        public Operator operator = Operator.MUST;

        public QueryNode(Element element) {
            this.element = element;
        }

        public QueryNode(Element element, Operator operator) {
            this.element = element;
            this.operator = operator;
        }

        /**
         * Puts the operator's prefix form before the element, for example "+" for MUST and nothing
         * for SHOULD.
         */
        public String toString(boolean forQuery) {
            return operator.toString() + element.toString(forQuery);
        }

        /**
         * equals and hashCode compare the element and the operator, which is how removeElement
         * finds its target in the list.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((element == null) ? 0 : element.hashCode());
            result = prime * result + ((operator == null) ? 0 : operator.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            QueryNode other = (QueryNode) obj;
            if (element == null) {
                if (other.element != null)
                    return false;
            } else if (!element.equals(other.element))
                return false;
            if (operator != other.operator)
                return false;
            return true;
        }

        @Override
        public String toString() {
            return toString(false);
        }
    }

    /**
     * The raw Collections.EMPTY_LIST iterator stands in for the list that has not been created
     * yet.
     */
    @Override
    public Iterator<QueryNode> iterator() {
        List<QueryNode> list = getElements(false);
        if (list != null) {
            return list.iterator();
        } else {
            return Collections.EMPTY_LIST.iterator();
        }
    }

    /**
     * 添加查询元素到查询树
     *
     * @param element
     */
    public void addNode(QueryNode element) {
        getElements(true).add(element);
    }

    public void addNode(Element element) {
        getElements(true).add(new QueryNode(element));
    }

    public void addNode(Element element, Operator operator) {
        getElements(true).add(new QueryNode(element, operator));
    }


    /**
     * 从查询树中删除某查询元素
     *
     * @param element
     * @return
     */
    public boolean removeElement(QueryNode element) {
        // Removes only the first node that is equal in both element and operator, using the
        // element's own equals; it returns false when the list was never created.
        List<QueryNode> list = getElements(false);
        if (list != null) {
            return list.remove(element);
        }
        return false;
    }

    /**
     * 判断查询树是否为空
     *
     * @return
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(getElements(false));
    }

    /**
     * 清理查询子节点
     */
    public void clear() {
        // Empties the list but keeps it, so afterwards getElements returns an empty list rather
        // than null; isEmpty is true in both states.
        if (getElements(false) != null) {
            getElements(false).clear();
        }
    }

    public void setDisableCoord(boolean disableCoord) {
        this.disableCoord = disableCoord;
    }

    public boolean isDisableCoord() {
        return disableCoord;
    }

    /**
     * Passing true creates the list once; read-only callers pass false so they never allocate.
     */
    private List<QueryNode> getElements(boolean init) {
        if (init && elements == null) {
            return elements = new LinkedList<QueryNode>();
        }
        return elements;
    }

    /**
     * Returns the live list, or null before the first add, so changes made through it change this
     * tree.
     */
    public List<QueryNode> getElements() {
        return getElements(false);
    }

    @Override
    public String toString(boolean forQuery) {
        // The check runs first, so a tree with disableCoord set cannot be rendered for a query at
        // all, even when it is empty.
        if (forQuery && disableCoord)
            throw new IllegalStateException("disableCoord can't be used in query string");
        List<QueryNode> els = getElements(false);
        String boost = getBoostString();
        if (CollectionUtils.isEmpty(els)) {//如果持有的element为空
            // An empty tree renders as "*:*", followed by "^" and the boost string when
            // getBoostString gives non-null; a boost string "2.0" gives "*:*^2.0".
            return "*:*" + (boost == null ? "" : "^" + boost);
        }
        StringBuilder out = new StringBuilder();
        out.append("(");
        if (els.size() == 1) {
            // A single node uses QueryNode's prefix form, so MUST a gives "(+a)", SHOULD a gives
            // "(a)" and MUST_NOT a gives "(-a)".
            out.append(els.get(0).toString(forQuery));
        } else {
            // With several nodes, they are split into required (MUST and MUST_NOT) and SHOULD
            // groups, each keeping insertion order.
            Iterator<QueryNode> nodes = iterator();
            List<QueryNode> require = new ArrayList<QueryNode>();
            List<QueryNode> should = new ArrayList<QueryNode>();
            QueryNode node = null;
            while (nodes.hasNext()) {
                node = nodes.next();
                if (node.operator == Operator.SHOULD) {
                    should.add(node);
                } else {
                    require.add(node);
                }
            }
            int index = 0;
            if (require.size() > 0) {
                for (QueryNode n : require) {
                    // The first required clause gets no connector, so a leading MUST_NOT becomes
                    // "NOT " instead of "AND NOT "; [MUST_NOT b, MUST a] gives "(NOT b AND a)".
                    if (++index == 1) {
                        if (n.operator == Operator.MUST_NOT) {
                            out.append("NOT ");
                        }
                    } else {
                        out.append(" ").append(n.operator.toConnectString()).append(" ");
                    }
                    out.append(n.element.toString(forQuery));
                }
                // When both groups are present, " AND " and the text of
                // FieldQuery.newMatchFieldQ("*") go between them. For example, [MUST a, MUST_NOT
                // b, SHOULD c, SHOULD d] gives "(a AND NOT b AND M OR c OR d)", where M is that
                // match-all text.
                if (should.size() > 0) {
                    out.append(" AND ");
                    out.append(FieldQuery.newMatchFieldQ("*"));
                }
            }

            if (should.size() > 0) {
                index = 0;
                for (QueryNode n : should) {
                    // The first SHOULD clause gets " OR " only when required clauses came before
                    // it, so SHOULD-only [c, d] gives "(c OR d)".
                    if (++index == 1) {
                        if (require.size() > 0)
                            out.append(" ").append(n.operator.toConnectString()).append(" ");
                    } else {
                        out.append(" ").append(n.operator.toConnectString()).append(" ");
                    }
                    out.append(n.element.toString(forQuery));
                }
            }
        }
        out.append(")");
        // A boost is appended after the closing parenthesis, so it applies to the whole group.
        if (boost != null) {
            out.append("^").append(boost);
        }
        return out.toString();
    }

    @Override
    public ElementSerializeType getElementSerializeType() {
        return ElementSerializeType.BOOL;
    }

    @Override
    public void serialize(JSONObject output) {
        super.serialize(output);
        // "disCoord" is written only when true; deserialize reads a missing key as false.
        if (disableCoord) {
            output.put("disCoord", disableCoord);
        }
        JSONArray arr = new JSONArray();
        // "es" is left out when the tree has no nodes; deserialize then returns early and leaves
        // the list null.
        if (CollectionUtils.isNotEmpty(elements)) {
            for (QueryNode node : elements) {
                JSONObject element = new JSONObject();
                // MUST and null operators are both left out, and deserialize turns a missing "ope"
                // back into MUST, so a null operator comes back as MUST.
                if (node.operator != null && node.operator != Operator.MUST) {
                    element.put("ope", node.operator.name());
                }
                JSONObject query = new JSONObject();
                node.element.serialize(query);
                element.put("q", query);
                arr.add(element);
            }
            output.put("es", arr);
        }
    }

    @Override
    public void deserialize(JSONObject input) {
        super.deserialize(input);
        this.disableCoord = input.getBooleanValue("disCoord");

        JSONArray arr = input.getJSONArray("es");
        if (CollectionUtils.isEmpty(arr)) {
            return;
        }
        for (int i = 0; i < arr.size(); i++) {
            JSONObject node = arr.getJSONObject(i);
            String operator = node.getString("ope");

            Element query = SerializeUtil.deserialize(node.getJSONObject("q"));
            if (StringUtils.isEmpty(operator)) {
                addNode(query);
            } else {
                // The operator is looked up by enum name; an unknown name throws
                // IllegalArgumentException.
                addNode(query, Operator.valueOf(operator));
            }
        }
    }
}
